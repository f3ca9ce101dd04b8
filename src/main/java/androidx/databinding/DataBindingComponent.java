package androidx.databinding;

/**
 * The component type that the data binding compiler writes for the app (the Android build
 * generates it; the tree lacked it). It carries one getter per class of instance binding
 * adapters; every adapter the layouts use is static (ImageHelper, TextViewBindingAdapter,
 * ViewBindingAdapter), so it declares none.
 */
public interface DataBindingComponent {
}
