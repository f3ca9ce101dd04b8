package im.zego.zegodocs;

/**
 * The PPT page or animation step shown by a docs view changed: {@code onChanged} for any change,
 * {@code onStepChangeForClick} when the user's click on the slide caused it. A Java interface,
 * so that Kotlin implementers may declare each parameter nullable or not.
 */
public interface IZegoDocsViewCurrentStepChangeListener {
    void onChanged();

    void onStepChangeForClick();
}
