/*
 * Unlike GLSurfaceView, the renderer gets onSurfaceCreated and onSurfaceChanged once only, never
 * again after a resume or resize, and GL calls return false, zero or null, with glGenTextures
 * handing out increasing ids.
 */
package stubs;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the GPU, which Robolectric has none of: runs a GLSurfaceView's renderer on its own
 * thread with a GL that draws nothing. Once the view has a size the surface is created and changed
 * to it, then a frame is drawn for each requestRender, while not paused.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	private static final AtomicInteger textureIds = new AtomicInteger();

	@RealObject
	private GLSurfaceView realView;
	private boolean renderRequested = true;
	private boolean paused;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				render(renderer);
			}
		}, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The mode is ignored: continuous mode draws no frames beyond the first and those
	 * requestRender asks for.
	 */
	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected synchronized void requestRender() {
		renderRequested = true;
		notifyAll();
	}

	@Implementation
	protected synchronized void onPause() {
		paused = true;
	}

	@Implementation
	protected synchronized void onResume() {
		paused = false;
		requestRender();
	}

	private void render(GLSurfaceView.Renderer renderer) {
		try {
			while (realView.getWidth() == 0 || realView.getHeight() == 0) {
				Thread.sleep(20);
			}
			GL10 gl = createGl();
			renderer.onSurfaceCreated(gl, null);
			renderer.onSurfaceChanged(gl, realView.getWidth(), realView.getHeight());
			while (true) {
				synchronized (this) {
					while (!renderRequested || paused) {
						wait();
					}
					renderRequested = false;
				}
				renderer.onDrawFrame(gl);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static GL10 createGl() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("glGenTextures")) {
					int[] ids = (int[]) args[1];
					for (int i = 0; i < (Integer) args[0]; i++) {
						ids[(Integer) args[2] + i] = textureIds.incrementAndGet();
					}
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class) {
					return false;
				}
				if (type == int.class) {
					return 0;
				}
				if (type == float.class) {
					return 0f;
				}
				return null;
			}
		});
	}
}
