package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates on first use. The Android build generates it to merge
 * the mappers of the app and of its data binding libraries; the tree lacked it. The app's mapper
 * brings in the adapters library's mapper through collectDependencies.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.liulishuo.sprout.DataBinderMapperImpl());
  }
}
