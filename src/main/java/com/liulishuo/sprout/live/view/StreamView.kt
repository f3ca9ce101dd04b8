/*
 * Hosts one video stream tile: the constructor inflates a layout into this FrameLayout and binds
 * the texture surface and status widgets from it, and the setters then drive those widgets. Camera
 * state sets both the camera icon and whether the texture is shown. Mic state and sound level go
 * to the embedded VolumeView, and network quality sets the status text with a matching left icon.
 * Clicks on the camera and mic widgets reach a caller only after setControlListener is called, and
 * subclasses use the protected widgets to change visibility.
 */
package com.liulishuo.sprout.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.liulishuo.sprout.R

open class StreamView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Public, unlike the other widgets, so code outside the class hierarchy can reach the video
     * surface.
     */
    val textureView: TextureView

    protected val networkView: TextView
    protected val volumeView: VolumeView
    protected val cameraView: ImageView
    protected val nickView: TextView
    protected val bottomBar: View

    enum class NetworkWorkQuality {
        Online,
        Offline,
        Weak
    }

    init {
        var layoutId = R.layout.view_stream
        if (attrs != null) {
            // The streamLayout attribute may name a different layout. Without attributes, or if
            // it is unset, view_stream is used.
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.StreamView)
            layoutId = typedArray.getResourceId(R.styleable.StreamView_streamLayout, R.layout.view_stream)
            typedArray.recycle()
        }

        // Inflating with this as root attaches the layout's views as children, so the lookups
        // below must come after it, and every id they use must exist in whichever layout was
        // chosen.
        LayoutInflater.from(context).inflate(layoutId, this)

        textureView = findViewById(R.id.texture_view)
        networkView = findViewById(R.id.text_network)
        volumeView = findViewById(R.id.view_mic)
        cameraView = findViewById(R.id.view_camera)
        bottomBar = findViewById(R.id.bottom_bar)

        nickView = findViewById(R.id.text_nick)
    }

    interface ControlListener {
        fun onCameraClick()
        fun onMicClick()
    }

    /**
     * Each call replaces the earlier click handlers on both widgets.
     */
    open fun setControlListener(controlListener: ControlListener) {
        cameraView.setOnClickListener { controlListener.onCameraClick() }
        volumeView.setOnClickListener { controlListener.onMicClick() }
    }

    /**
     * GONE means the hidden texture also stops taking layout space.
     */
    fun setCameraOn(isOn: Boolean) {
        cameraView.setImageResource(if (isOn) R.drawable.ic_camera_normal else R.drawable.ic_camera_close)
        textureView.visibility = if (isOn) View.VISIBLE else View.GONE
    }

    fun setMicOn(isOn: Boolean) {
        volumeView.setMicOn(isOn)
    }

    fun setNick(nick: String) {
        nickView.text = nick
    }

    /**
     * The aspect_view lookup runs on every call and expects an AspectRatioFrameLayout with that id
     * in the inflated layout.
     */
    fun setAspectRatio(widthHeightRatio: Float) {
        val aspectRatioLayout = findViewById<AspectRatioFrameLayout>(R.id.aspect_view)
        aspectRatioLayout.setAspectRatio(widthHeightRatio)
    }

    /**
     * Each state sets the text and a left drawable at its intrinsic bounds, which replaces any
     * earlier compound drawables. The method is open so subclasses can remap states before calling
     * this.
     */
    open fun setNetworkQuality(networkWorkQuality: NetworkWorkQuality) {
        when (networkWorkQuality) {
            NetworkWorkQuality.Online -> {
                networkView.text = "在线"
                networkView.setCompoundDrawablesWithIntrinsicBounds(
                    networkView.resources.getDrawable(R.drawable.ic_network_online),
                    null,
                    null,
                    null
                )
            }
            NetworkWorkQuality.Offline -> {
                networkView.text = "离线"
                networkView.setCompoundDrawablesWithIntrinsicBounds(
                    networkView.resources.getDrawable(R.drawable.ic_network_offline),
                    null,
                    null,
                    null
                )
            }
            NetworkWorkQuality.Weak -> {
                networkView.text = "信号弱"
                networkView.setCompoundDrawablesWithIntrinsicBounds(
                    networkView.resources.getDrawable(R.drawable.ic_network_weak),
                    null,
                    null,
                    null
                )
            }
        }
    }

    /**
     * Widened to Double for VolumeView, whose scale treats 30 or more as full.
     */
    fun setSoundLevel(soundLevel: Float) {
        volumeView.setVolume(soundLevel.toDouble())
    }

    companion object {
        const val TAG = "StreamView"
    }
}
