/*
 * A scene2d actor that builds a textured ribbon mesh from a polyline once, at construction, and
 * draws a leading part of it. The constructor offsets every point to both sides and joins
 * consecutive pairs into two triangles per segment. draw renders as many whole segments as the
 * combined alpha allows. dispose frees the mesh and the shader.
 */
package app.graphics.shader;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.l_2;
import com.badlogic.gdx.graphics.glutils.ImmediateModeRenderer20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import i0.p_2;

import java.util.ArrayList;

public class RibbonActor extends Actor {
    ArrayList<Vector2> points;
    Mesh mesh;
    l_2 texture;
    ShaderProgram shader;
    float time;
    p_2 bounds = new p_2();
    Matrix4 transform = new Matrix4();

    public RibbonActor(ArrayList<Vector2> points, l_2 t) {
        this.points = points;
        time = Gdx.b.g();
        // two edge points per input point, offset along the normal
        float []strip = new float[points.size()*4];
        // Each point yields four floats: its v1 and v2 edge positions.
        for(int n = 0; n < points.size(); n++) {
            // Wrapped neighbour indices: with 5 points, n=0 gives nm=4 and np=1. The endpoint
            // branches below use only unwrapped neighbours.
            int nm = (n - 1 + points.size()) % points.size();
            int np = (n + 1) % points.size();
            Vector2 dirFront = new Vector2();
            // Endpoints use a one-sided pair of points; inner points use their previous and next
            // neighbours.
            if (n == 0) {
                dirFront.n(points.get(1));
                dirFront.q(points.get(0));
            }
            else if (n == (points.size()-1)) {
                dirFront.n(points.get(n));
                dirFront.q(points.get(nm));
            }
            else {
                dirFront.n(points.get(np));
                dirFront.q(points.get(nm));
            }
            // Four times the time read once at construction, so the width stays fixed for the life
            // of the mesh.
            float width = 4 * (float)time;
            Vector2 left = new Vector2(-dirFront.e, dirFront.d).k();
            // v1 and v2 lie on opposite sides of the point along left, each scaled by width.
            Vector2 v1 = new Vector2(points.get(n).d + width * left.d, points.get(n).e + width * left.e);
            Vector2 v2 = new Vector2(points.get(n).d - width * left.d, points.get(n).e - width * left.e);
            strip[n*4 + 0] = v1.d;
            strip[n*4 + 1] = v1.e;
            strip[n*4 + 2] = v2.d;
            strip[n*4 + 3] = v2.e;
        }
        // Sized for six vertices per point, one segment more than the loop fills, so the last 30
        // floats of data stay zero.
        mesh = new Mesh(true, points.size() * 6, 0,
                VertexAttribute.f(),
                VertexAttribute.h(0)
        );
        float []data = new float[points.size() * 5 * 6];
        this.texture = t;
        float midY = (texture.g() + texture.h()) / 2.0f;
        float lampUVx = texture.i();
        float lampUVy = texture.j();
        int vert = 0;
        for(int n = 0; n < points.size()-1; n++) {
            // two triangles per segment
            int []stripIndices = {0, 1, 2, 1, 3, 2};
            for(int i = 0; i < stripIndices.length; i++) {
                // For segment n, strip indices 0-3 are v1 and v2 of points n and n+1; for n=1,
                // index 3 gives (3+2)*2 = 10, which is v2 of point 2.
                int stripIndex = (stripIndices[i] + n*2) * 2;
                data[vert + 0] = strip[stripIndex + 0];
                data[vert + 1] = strip[stripIndex + 1];
                data[vert + 2] = 0;
                data[vert + 3] = midY;
                // Odd strip indices are v2 edges and take lampUVy; even ones are v1 edges and take
                // lampUVx.
                data[vert + 4] = (stripIndices[i] % 2) > 0 ? lampUVy : lampUVx;

                vert += 5;
            }
        }

        mesh.d0(data);
        shader = ImmediateModeRenderer20.b(false, false, 1);
    }

    @Override
    public void act(float delta) {
        super.act(delta);
    }

    /**
     * Frees the mesh and shader this actor created, so call it once.
     */
    public void dispose() {
        mesh.dispose();
        shader.dispose();
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.c();
        Gdx.h.f(GL30.GL_BLEND);

        shader.B();
        transform.k(batch.h());
        transform.u(getX(), getY(), 0.f);
        Matrix4.g(transform.d, batch.s().d);
        shader.i0("u_projModelView", transform);

        texture.f().g(0);
        int strideSize = 6;
        // Draws only whole groups of six vertices: a combined alpha of 0.45 with mesh.f() at 60
        // gives 27, which rounds down to 24.
        int indexCount = (int)((parentAlpha * getColor().a * mesh.f()) / strideSize) * strideSize;
        mesh.a0(shader, GL30.GL_TRIANGLES, 0, indexCount);
        Gdx.h.i0(GL30.GL_BLEND);
        batch.B();
    }
}
