// Stand-in for the phone's display of a TextureView (a device: Robolectric draws no TextureView): once the view is on screen it gets a SurfaceTexture and tells its listener, as the display's compositor would, so a camera preview can start on it.
package devices;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowTextureViewDisplay extends ShadowTextureView {
    @RealObject
    private TextureView view;

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();

        @Accessor("mSurface")
        SurfaceTexture getSurface();

        @Accessor("mSurface")
        void setSurface(SurfaceTexture surface);

        @Accessor("mListener")
        TextureView.SurfaceTextureListener getListener();
    }

    @Implementation
    protected void onAttachedToWindow() {
        // Only availability is ever reported: no size-changed or updated callback follows, not
        // even when the view is laid out again at another size.
        reflector(TextureViewReflector.class, view).onAttachedToWindow();
        // after the first layout, as the surface comes with the view's first frame
        view.post(new Runnable() {
            @Override
            public void run() {
                TextureViewReflector texture = reflector(TextureViewReflector.class, view);
                if (texture.getSurface() != null || !view.isAttachedToWindow()) {
                    return;
                }
                SurfaceTexture surface = new SurfaceTexture(false);
                int width = Math.max(1, view.getWidth());
                int height = Math.max(1, view.getHeight());
                surface.setDefaultBufferSize(width, height);
                texture.setSurface(surface);
                TextureView.SurfaceTextureListener listener = texture.getListener();
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(surface, width, height);
                }
            }
        });
    }
}
