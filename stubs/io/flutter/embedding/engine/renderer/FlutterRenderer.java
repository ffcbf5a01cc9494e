// Stand-in for Flutter's Android embedding, which no registry here serves: the host of this app.
// Each texture is a real SurfaceTexture under a new id.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private long nextId;

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        long id = nextId++;
        // Unlike Flutter's renderer, nothing registers this texture with an engine.
        SurfaceTexture texture = new SurfaceTexture(0);
        return new SurfaceTextureEntry() {
            public SurfaceTexture surfaceTexture() { return texture; }
            public long id() { return id; }
            public void release() { texture.release(); }
        };
    }
}
