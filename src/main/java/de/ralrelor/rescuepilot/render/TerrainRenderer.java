/*
 * Builds and draws the side-view terrain for one chunk of height samples as several meshes: a
 * textured, vertex-coloured top surface, a grass side strip, a shaded ground band, a black shadow
 * band, scattered bush quads and two fixed water meshes. The four builders are reused for every
 * mesh. onSurfaceCreated loads the three textures that loadChunk looks up, then builds chunk 0.
 * Each frame, onDrawFrame limits the terrain meshes to about 50 units either side of the scroll
 * offset and draws them with depth testing on.
 */
package de.ralrelor.rescuepilot.render;

import android.graphics.Color;

import de.ralrelor.rescuepilot.HelicopterGame;
import de.ralrelor.rescuepilot.Level;
import de.ralrelor.rescuepilot.R;
import de.ralrelor.rescuepilot.TerrainGenerator;
import de.ralrelor.rescuepilot.render2.ColorArrayNode;
import de.ralrelor.rescuepilot.render2.RenderObject;
import de.ralrelor.rescuepilot.render2.TextureCoordNode;
import de.ralrelor.rescuepilot.render2.UniformColorNode;
import de.ralrelor.rescuepilot.render2.VectorBuilder;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TerrainRenderer extends BaseRenderer {
    private static final int colorGrass = Color.argb(255, 51, 178, 25);
    private static final int colorDirt = Color.argb(255, 127, 64, 0);
    private static final int colorSand = Color.argb(255, 189, 189, 74);
    private static final int colorPlains = Color.argb(255, 164, 164, 64);
    private static final int colorWhite = Color.argb(255, 255, 255, 255);
    private static final int colorLightGray = Color.argb(255, 204, 204, 204);
    private static final int colorGray = Color.argb(255, 127, 127, 127);
    private static final int colorDarkGray = Color.argb(255, 102, 102, 102);

    private RenderObject grassSideMesh;
    private RenderObject grassMesh;
    private RenderObject groundMesh;
    private RenderObject shadowMesh;
    private RenderObject bushMesh;
    private RenderObject underwaterMesh;
    private HelicopterGame game;


    /**
     * Scratch builders shared by every mesh. loadChunk and buildBushes reset or rewind them
     * between meshes, and the side strip builds texCoords and colors again without refilling them.
     */
    private VectorBuilder positions = new VectorBuilder(0, 3);
    private VectorBuilder texCoords = new VectorBuilder(0, 2);
    private VectorBuilder colors = new VectorBuilder(0, 4);
    private VectorBuilder indices = new VectorBuilder(0, 3);

    private RenderObject waterMesh;

    public TerrainRenderer(HelicopterGame game) {
        super();
        this.game = game;
    }

    /**
     * Scans linearly for the index whose value is closest to y. Ties keep the first index because
     * the comparison is strict, and an empty array gives -1. Example: a = {0, 2, 5} and y = 3.4
     * give distances 3.4, 1.4 and 1.6, so the result is 1.
     */
    private int findNearestY(double[] a, double y) {
        int idx = -1;
        double bestd = Double.POSITIVE_INFINITY;
        for (int i = 0; i < a.length; i++) {
            double d = Math.abs(a[i] - y);
            if (d < bestd) {
                bestd = d;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Mixes the RGB channels of two packed colours by alpha, scales the mix by brightness c and
     * divides by 255 to get floats, then appends it with opacity 1. Example: red channels 51 and
     * 127 at alpha 0.5 and c = 1 give (25.5 + 63.5) / 255 ≈ 0.35.
     */
    private static void appendBlendedColor(VectorBuilder colors, float c,
                                           float alpha, int color1, int color2) {
        float r1 = Color.red(color1);
        float r2 = Color.red(color2);
        float g1 = Color.green(color1);
        float g2 = Color.green(color2);
        float b1 = Color.blue(color1);
        float b2 = Color.blue(color2);
        float fr = ((r1 * (1 - alpha) + r2 * alpha) * c) / 255.0f;
        float fg = ((g1 * (1 - alpha) + g2 * alpha) * c) / 255.0f;
        float fb = ((b1 * (1 - alpha) + b2 * alpha) * c) / 255.0f;
        colors.addVec4(fr, fg, fb, 1.0f);
    }

    /**
     * Places three bushes per segment, each a four-vertex quad in the x-y plane standing on the
     * terrain height at its x. The generator is seeded from the clock, so bush placement changes
     * on every load.
     */
    private void buildBushes(Level level, int segments) {
        Random random = new Random(System.currentTimeMillis());
        int len = segments * 3;
        int sliceVertices = 4 * len;
        positions.reset(sliceVertices, 3);
        texCoords.reset(sliceVertices, 2);
        int bushCount = 0;
        for (int i = 0; i < len; i++) {
            // i / 3 is integer division, so bushes 0 to 2 share base x 0, bushes 3 to 5 share base
            // x 1, and so on; the jitter moves each by up to one unit either way.
            float x = (i / 3) + 2 * (random.nextFloat() - 0.5f);
            float y = (float) level.getTerrainHeight(x, false, false);
            // bushes outside the terrain's height range are moved below ground
            if (y < 0 || y > game.level.getTerrain().getLayer(TerrainGenerator.TERRAIN_LINES)[0] + 1)
                y = -1;
            bushCount++;
            // Side length runs from 0.05 to 0.1, and depth z from -0.9 to 0.9, which lies inside
            // the terrain's z range of -1 to 1.
            float size = 0.05f + random.nextFloat() * 0.05f;
            float z = 2 * (0.9f * (random.nextFloat() - 0.5f));
            // Vertex order is bottom-left, top-left, bottom-right, top-right, with texture v set
            // to 1 at the bottom and 0 at the top.
            positions.addVec3(x - size / 2, y, z);
            positions.addVec3(x - size / 2, y + size, z);
            positions.addVec3(x + size / 2, y, z);
            positions.addVec3(x + size / 2, y + size, z);
            texCoords.addVec2(0, 1);
            texCoords.addVec2(0, 0);
            texCoords.addVec2(1, 1);
            texCoords.addVec2(1, 0);
        }
        indices.reset(bushCount * 2, 3);
        // Each bush b gets two triangles: i = 2b gives (4b, 4b+2, 4b+1) and i = 2b+1 gives (4b+1,
        // 4b+2, 4b+3). Example for b = 1: (4, 6, 5) and (5, 6, 7).
        for (int i = 0; i < bushCount * 2; i++) {
            int k = i / 2 * 2;
            indices.addVec3(i + k, k + (i / 2 + 1) * 2, k + ((i + 1) / 2 * 2 + 1));
        }


        TextureCoordNode bush = new TextureCoordNode(
                TextureLoader.getTextureId(R.drawable.bush), texCoords.build());
        bushMesh = new RenderObject(positions.build(), indices
                .buildShorts(), GL10.GL_TRIANGLES, bush);
    }

    /**
     * Rebuilds every terrain mesh for one chunk, placing the chunk's sample i at x = i. The side,
     * ground and shadow meshes reuse the surface's index array, since each also has two vertices
     * per sample.
     */
    public void loadChunk(Level level, int chunk) {
        double[] heights = level.getTerrain().getLayer(TerrainGenerator.TERRAIN);
        Random random = new Random(System.currentTimeMillis());
        // each chunk covers at most 10000 height samples, two vertices per sample
        int sliceVertices = 2 * Math.min(10000, heights.length - 10000 * chunk);
        // Example: 25000 samples and chunk 2 give min(10000, 5000) = 5000 samples, so 10000
        // vertices and 9998 triangles.
        positions.reset(sliceVertices, 3);
        texCoords.reset(sliceVertices, 2);
        colors.reset(sliceVertices, 4);
        indices.reset(sliceVertices - 2, 3);
        for (int i = 0; (i < sliceVertices / 2); i++) {
            int sample = chunk * 10000 + i;
            // Each sample puts a front vertex at z 1.002 and a back vertex at z -1.0, so the
            // surface is a band across the depth that follows the height profile.
            positions.addVec3(i, (float) heights[sample], 1.002f);
            positions.addVec3(i, (float) heights[sample], -1.0f);
            // u alternates between 0 and 1 from sample to sample, so the grass texture repeats
            // once per unit of x.
            texCoords.addVec2((i % 2), (1));
            texCoords.addVec2((i % 2), (0));
            // Below height 0 the surface darkens: darker is -h clamped to 0..1, so h = -0.4 scales
            // brightness by 0.6 and h ≤ -1 gives black. l1 and l2 add a random 75 to 100 percent
            // brightness to each vertex.
            float darker = Math.min(1.0f, Math.max(0.0f, (float) (-heights[sample] * 1.0f)));
            float l1 = (0.75f + random.nextFloat() * 0.25f) * (1 - darker);
            float l2 = (1 - darker) * (0.75f + random.nextFloat() * 0.25f);
            double[] hlut = game.level.getTerrain().getLayer(TerrainGenerator.TERRAIN_LINES);
            double[] colut = game.level.getTerrain().getLayer(TerrainGenerator.TERRAIN_COLORS);
            // The nearest terrain line picks the colour band, and alpha blends toward the next
            // band by how far the height lies above that line. Example: with the line at 2.0 and a
            // height of 2.3, the result is 70 percent of colour li and 30 percent of colour li+1.
            int li = findNearestY(hlut, heights[sample]);
            float alpha = Math.min(1, Math.max(0, (float) (heights[sample]
                    - hlut[li])));
            appendBlendedColor(colors, l1, alpha, (int) colut[li],
                    (int) colut[li + 1]);
            appendBlendedColor(colors, l2, alpha, (int) colut[li],
                    (int) colut[li + 1]);
        }
        // Zig-zags over the vertex pairs: i = 0 gives (0, 2, 1), i = 1 gives (1, 2, 3) and i = 2
        // gives (2, 4, 3), so each step between samples forms a quad from two triangles, six
        // indices per sample.
        for (int i = 0; i < (sliceVertices) - 2; i++) {
            indices.addVec3(i, (i / 2 + 1) * 2, ((i + 1) / 2 * 2 + 1));
        }

        short[] stripIndices = indices.buildShorts();
        int textureId = TextureLoader.getTextureId(R.drawable.grass);
        TextureCoordNode texCoordNode = new TextureCoordNode(textureId, texCoords.build());
        ColorArrayNode colorArrayNode = new ColorArrayNode(colors.build(), texCoordNode);
        grassMesh = new RenderObject(positions.build(), stripIndices, GL10.GL_TRIANGLES,
                colorArrayNode);

        positions.rewind();
        for (int i = 0; i < (sliceVertices / 2); i++) {
            int sample = chunk * 10000 + i;
            // A vertical strip half a unit tall sits just in front of the surface. Its bottom
            // vertex comes first, so the reused v = 1 falls at the bottom.
            positions.addVec3(i, (float) heights[sample] - 0.5f, 1 + 0.001f);
            positions.addVec3(i, (float) heights[sample], 1 + 0.001f);
        }

        textureId = TextureLoader.getTextureId(R.drawable.grass_side);
        texCoordNode = new TextureCoordNode(textureId, texCoords.build());
        colorArrayNode = new ColorArrayNode(colors.build(), texCoordNode);
        grassSideMesh = new RenderObject(positions.build(), stripIndices, GL10.GL_TRIANGLES,
                colorArrayNode);

        positions.rewind();
        colors.rewind();
        // Ground band running from 5 units below the surface to just under it, with black vertices
        // at the bottom and side colours at the top.
        for (int i = 0; i < (sliceVertices / 2); i++) {
            int sample = chunk * 10000 + i;
            positions.addVec3(i, (float) heights[sample] - 5, 1);
            positions.addVec3(i, (float) heights[sample] - 0.001f, 1);

            double[] hlut = game.level.getTerrain().getLayer(TerrainGenerator.TERRAIN_LINES);
            double[] colut = game.level.getTerrain().getLayer(TerrainGenerator.SIDE_COLORS);
            int li = findNearestY(hlut, heights[sample]);
            // The blend toward the next side colour starts only once the height is one unit above
            // the line and is complete five units later. Example: 3.5 above the line gives (3.5 -
            // 1) / 5 = 0.5.
            float alpha = Math.min(1, Math.max(0, (float) (heights[sample]
                    - hlut[li] - 1) / 5));
            colors.addVec4(0.0f, 0.0f, 0.0f, 1.0f);
            appendBlendedColor(colors, 1.0f, alpha, (int) colut[li],
                    (int) colut[li + 1]);
        }
        ColorArrayNode colorNode = new ColorArrayNode(colors.build());
        textureId = TextureLoader.getTextureId(R.drawable.grass);
        TextureCoordNode texNode = new TextureCoordNode(textureId, texCoords.build(),
                colorNode);
        groundMesh = new RenderObject(positions.build(), stripIndices, GL10.GL_TRIANGLES,
                texNode);

        positions.rewind();

        for (int i = 0; i < (sliceVertices / 2); i++) {
            int sample = chunk * 10000 + i;
            // Black band from 105 to 5 units below the surface, set just behind the ground band at
            // z 0.999.
            positions.addVec3(i, (float) heights[sample] - 105, 1 - 0.001f);
            positions.addVec3(i, (float) heights[sample] - 5, 1 - 0.001f);
        }
        UniformColorNode black = new UniformColorNode(new float[]{0.00f, 0.00f, 0.00f,
                1.0f});
        shadowMesh = new RenderObject(positions.build(), stripIndices, GL10.GL_TRIANGLES, black);
        // Passes one segment fewer than the sample count; buildBushes then makes three bushes per
        // segment.
        buildBushes(level, sliceVertices / 2 - 1);

        // Six vertices in two columns: light blue at the surface and black at depths of 3 and
        // below, so the water fades to black with depth.
        ColorArrayNode underwaterColor = new ColorArrayNode(
                new float[]{0.1f, 0.6f, 1.0f, 1.0f, 0.1f, 0.6f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                        0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f});

        float[] underwaterVertices = {-100, -0.0001f, 0.99f, 100, -0.0001f, 0.99f, -100,
                -3.0f, 0.99f, 100, -3.0f, 0.99f, -100, -10f,
                0.99f, 100, -100f, 0.99f};
        short underwaterIndices[] = {0, 2, 1, 2, 3, 1, 2, 4, 3, 4, 5, 3};
        underwaterMesh = new RenderObject(underwaterVertices, underwaterIndices, GL10.GL_TRIANGLES, underwaterColor);


        ColorArrayNode waterColor = new ColorArrayNode(
                new float[]{0.1f, 0.6f, 1.0f, 1.0f, 0.1f, 0.6f, 1.0f, 1.0f, 0.1f, 0.6f, 1.0f, 1.0f,
                        0.1f, 0.6f, 1.0f, 1.0f});

        // A horizontal plane just below height 0, spanning the terrain's depth, in the same blue
        // as the top of the underwater mesh.
        float[] waterVertices = {-100, -0.0001f, 0.99f, 100, -0.0001f, 0.99f, -100,
                -0.0001f, -0.99f, 100, -0.0001f, -0.99f};
        short waterIndices[] = {0, 1, 2, 2, 1, 3};
        waterMesh = new RenderObject(waterVertices, waterIndices, GL10.GL_TRIANGLES, waterColor);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The window runs from 50 units before to 50 units after the offset, rounded, at six
        // indices per sample. Example: an offset of 120.3 gives 70 * 6 = 420 and 170 * 6 = 1020.
        double offsetPos = offset.getX();
        gl.glEnable(GL10.GL_DEPTH_TEST);
        int from = ((int) (offsetPos - 50 + 0.5)) * 6;
        int to = ((int) (offsetPos + 50 + 0.5)) * 6;

        // Both water meshes span only ±100 units, so they are centred on the offset. The opposite
        // translation returns the terrain to world x, where sample i sits at x = i.
        gl.glTranslatef((float) offsetPos, 0.0f, 0.0f);
        underwaterMesh.draw(gl);
        waterMesh.draw(gl);

        gl.glTranslatef((float) -offsetPos, 0.0f, 0.0f);
        grassMesh.setRange(from, to);
        shadowMesh.setRange(from, to);
        groundMesh.setRange(from, to);
        grassSideMesh.setRange(from, to);
        // There are three bushes per unit of x, each with six indices, so in bush indices the same
        // window is three times as long.
        bushMesh.setRange(from * 3, to * 3);
        grassMesh.draw(gl);
        // Alpha testing is switched on only for the bush quads, whose texture has transparent
        // areas.
        gl.glEnable(GL10.GL_ALPHA_TEST);
        bushMesh.draw(gl);
        gl.glDisable(GL10.GL_ALPHA_TEST);
        shadowMesh.draw(gl);
        groundMesh.draw(gl);
        grassSideMesh.draw(gl);

        gl.glDisable(GL10.GL_DEPTH_TEST);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The textures have to be registered before loadChunk runs: its getTextureId calls unbox
        // the stored id and throw for any resource not yet loaded.
        TextureLoader.loadTexture(R.drawable.grass);
        TextureLoader.loadTexture(R.drawable.grass_side);
        TextureLoader.loadTexture(R.drawable.bush);
        this.loadChunk(this.game.level, 0);
    }

}
