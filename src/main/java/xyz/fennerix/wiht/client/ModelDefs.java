/*
 * Builds the cube trees for a set of creature models, one static factory per creature, each
 * returning a new layer definition together with its texture atlas size. Every factory runs the
 * same steps: make a mesh and take its root, then register named parts. Each part gets a texture
 * offset, a box given as a corner and a size relative to the part's pivot, and a pose made of that
 * pivot plus x, y and z rotations in radians. A part's returned handle is kept only where children
 * such as hair, ears, snouts, jaws, horns or helms hang from it. Finally the mesh is wrapped with
 * an atlas width and height. The factories share no state and can be called in any order or
 * repeatedly; Y grows downward, and every legged model puts its leg bottoms at y=24 before any
 * rotation.
 */
package xyz.fennerix.wiht.client;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * All hand-authored LayerDefinition trees.
 */
public final class ModelDefs {
    /**
     * The private constructor means the class is never instantiated; it only groups the static
     * factories.
     */
    private ModelDefs() {}

    /**
     * Head and body share the pivot (0,6,0): the head box rises 6 from it (y 0..6) and the body
     * hangs 9 below it (y 6..15), so both turn about the neck point. Legs start at y 15 and, being
     * 9 tall, end at y 24, the ground line used throughout.
     */
    public static LayerDefinition hob() {
        MeshDefinition mesh = new MeshDefinition();
        // The root carries no box of its own. Every later part hangs either from it or from a
        // handle returned by an earlier call, so a parent must be registered before its children.
        PartDefinition root = mesh.m_171576_();
        // The head handle is kept because hair and ears attach to it below. A box of size w,h,d
        // takes a strip 2·(w+d) wide and h+d tall on the atlas, so this 6x6x6 head uses 24x12 at u
        // 0..24, v 0..12.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3f, -6f, -3f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 6f, 0f, 0f, 0f, 0f));
        // The 6x9x3 body needs 2·(6+3)=18 by 9+3=12 on the atlas, so its texture starts at u 24,
        // where the head strip ends, and runs to u 42.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(24, 0).m_171481_(-3f, 0f, -1.5f, 6f, 9f, 3f),
                PartPose.m_171423_(0f, 6f, 0f, 0f, 0f, 0f));
        // The pivot x is -3 and the box spans x -3..0, so the arm covers x -6..-3, just outside
        // the body's -3..3. Its box starts one unit above the pivot, so its top at y 6 lines up
        // with the body's top. Its texture strip is 12 wide, at u 42..54.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(42, 0).m_171481_(-3f, -1f, -1.5f, 3f, 9f, 3f),
                PartPose.m_171423_(-3f, 7f, 0f, 0f, 0f, 0f));
        // This arm mirrors the right one: the box spans x 0..3 from pivot 3, giving x 3..6. Its
        // texture moves to the second row at v 12, because every first-row strip is 12 tall.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 12).m_171481_(0f, -1f, -1.5f, 3f, 9f, 3f),
                PartPose.m_171423_(3f, 7f, 0f, 0f, 0f, 0f));
        // The legs are 3 wide and centred on pivots at x ±1.5, covering x -3..0 and 0..3 and so
        // filling the body width exactly. Their pivot y 15 is the body's bottom face.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(12, 12).m_171481_(-1.5f, 0f, -1.5f, 3f, 9f, 3f),
                PartPose.m_171423_(-1.5f, 15f, 0f, 0f, 0f, 0f));
        // The left leg's strip covers u 24..36, which leaves u 36..64 of this row for the 28-wide
        // hair strip.
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(24, 12).m_171481_(-1.5f, 0f, -1.5f, 3f, 9f, 3f),
                PartPose.m_171423_(1.5f, 15f, 0f, 0f, 0f, 0f));
        // Hair cap and tilted ear tufts on the head.
        head.m_171599_("hair",
                CubeListBuilder.m_171558_().m_171514_(36, 12).m_171481_(-3.5f, -6.5f, -3.5f, 7f, 2f, 7f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The ears are head children with a zero pose, so they share the head's pivot and follow
        // its rotation. A z rotation of -0.35 rad (about 20°) tilts this ear, and +0.35 on the
        // other mirrors it. The box x -5..-3 sits just outside the head's side at -3.
        head.m_171599_("ear_right",
                CubeListBuilder.m_171558_().m_171514_(0, 24).m_171481_(-5f, -5f, 0f, 2f, 3f, 1f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, -0.35f));
        // The 2x3x1 ear takes a 6x4 strip, so the right ear uses u 0..6 and this one u 6..12 at v
        // 24.
        head.m_171599_("ear_left",
                CubeListBuilder.m_171558_().m_171514_(6, 24).m_171481_(3f, -5f, 0f, 2f, 3f, 1f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0.35f));
        // The hair strip ends exactly at u 64 (36 + 2·(7+7)), so any wider hair box would run off
        // this 64x64 atlas.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Two cubes share the pivot (0,16,0): a 4-wide core inside a 7-wide halo. With no legs the
     * shape floats; the halo spans y 12.5..19.5, clear of the y 24 line. Both are root children,
     * so each must be posed on its own.
     */
    public static LayerDefinition wisp() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The core's 4x4x4 strip is 16x8 and sits at v 14, directly under the halo's 28x14 strip
        // at (0,0).
        root.m_171599_("core",
                CubeListBuilder.m_171558_().m_171514_(0, 14).m_171481_(-2f, -2f, -2f, 4f, 4f, 4f),
                PartPose.m_171423_(0f, 16f, 0f, 0f, 0f, 0f));
        root.m_171599_("halo",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-3.5f, -3.5f, -3.5f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 16f, 0f, 0f, 0f, 0f));
        // A 32x32 atlas suffices here: the halo reaches u 28, and the core strip ends at v 22.
        return LayerDefinition.m_171565_(mesh, 32, 32);
    }

    /** Black dog → four-legged hound with a long body. */
    public static LayerDefinition blackDog() {
        // The body pivot (0,11,0) with a centred 8x8x16 box spans y 7..15 and z -8..8. The head
        // pivot at z -8 and the tail pivot at z 8 therefore lie on its front and back faces.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The 8x8x16 body strip is 2·(8+16)=48 wide and 24 tall, taking u 0..48, v 0..24.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -4f, -8f, 8f, 8f, 16f),
                PartPose.m_171423_(0f, 11f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. Its box z -6..0 from pivot z -8 places it at z
        // -14..-8, ahead of the body. Its 24x12 texture strip fills u 36..60 of the second band.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(36, 24)
                        .m_171481_(-3f, -3f, -6f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 10f, -8f, 0f, 0f, 0f));
        // With a zero pose the snout turns with the head. Its box z -10..-6 starts at the head's
        // front face (-6) and juts 4 further. It spans y -0.5..2.5, in the lower half of the
        // head's -3..3.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(20, 37)
                        .m_171481_(-1.5f, -0.5f, -10f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Legs 0 and 1 are front (z -5) and legs 2 and 3 rear (z +5); even indices sit at -x and
        // odd at +x. The pivot y 14 plus the 10-tall box reaches 24. Each 3x10x3 leg needs a 12x13
        // strip, and this one fills u 48..60 beside the body strip.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(48, 0)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 10f, 3f), PartPose.m_171423_(-2.5f, 14f, -5f, 0f, 0f, 0f));
        // The other three legs take u 0, 12 and 24 of the v 24 band, stopping where the head strip
        // begins at u 36.
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 24)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 10f, 3f), PartPose.m_171423_(2.5f, 14f, -5f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(12, 24)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 10f, 3f), PartPose.m_171423_(-2.5f, 14f, 5f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(24, 24)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 10f, 3f), PartPose.m_171423_(2.5f, 14f, 5f, 0f, 0f, 0f));
        // Tail sweeping up off the back.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(0, 37)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 8f),
                PartPose.m_171423_(0f, 8f, 8f, -0.61f, 0f, 0f));
        // The tail (0,37) uses a 20x10 strip and the snout (20,37) a 14x7 one, which closes the
        // layout at v 47. The tail's x rotation of -0.61 rad (about 35°) tilts it from its pivot
        // on the body's back face.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Barghest → large hound with a ridge of spines. */
    public static LayerDefinition barghest() {
        // This uses the black dog's layout at larger size. The 10x10x20 body at pivot y 7 spans y
        // 2..12 and z -10..10. The legs are 13 tall from pivot y 11, so they end at 24 and their
        // tops sit one unit inside the body's bottom.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 2·(10+20)=60 wide and 30 tall. That is why the spine strip starts at u
        // 60 and the leg strips further right.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -5f, -10f, 10f, 10f, 20f),
                PartPose.m_171423_(0f, 7f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The pivot (0,6,-10) lies on the body's front
        // face, and the 8-deep box extends the head to z -18.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(32, 30)
                        .m_171481_(-4f, -4f, -8f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 6f, -10f, 0f, 0f, 0f));
        // toothy snout
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(88, 30)
                        .m_171481_(-2f, -1f, -13f, 4f, 4f, 5f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each 4x13x4 leg needs a 16x17 strip; the two front legs at u 96 and 112 run the first
        // band to u 128, the atlas edge.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(96, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f), PartPose.m_171423_(-3f, 11f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(112, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f), PartPose.m_171423_(3f, 11f, -6f, 0f, 0f, 0f));
        // The rear legs drop to the v 30 band at u 0 and 16. Beside them, the head (32..64), tail
        // (64..88) and snout (88..106) fill the rest of that band.
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(0, 30)
                .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f), PartPose.m_171423_(-3f, 11f, 6f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(16, 30)
                .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f), PartPose.m_171423_(3f, 11f, 6f, 0f, 0f, 0f));
        // The tail pivot (0,3,10) lies on the back face, 2 units under the body's top at y 2. The
        // tail gets the same -0.61 rad tilt as the other tails.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(64, 30)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 10f),
                PartPose.m_171423_(0f, 3f, 10f, -0.61f, 0f, 0f));
        // Bristling hackles: a spine strip layered over the back.
        root.m_171599_("spines",
                CubeListBuilder.m_171558_().m_171514_(60, 0)
                        .m_171481_(-1f, -3f, -8f, 2f, 3f, 16f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // A 128 atlas is needed because the body, spine and front-leg strips alone run 128 wide
        // across the first band.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Water-horse → horse-proportioned quadruped with a mane. */
    public static LayerDefinition kelpie() {
        // Neck, mane and head are all separate root children, not a chain. Turning the neck
        // therefore moves neither the head nor the mane, and any pose must set them together. The
        // 10x10x22 body at pivot y 6 spans y 1..11 and z -11..11.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -5f, -11f, 10f, 10f, 22f),
                PartPose.m_171423_(0f, 6f, 0f, 0f, 0f, 0f));
        // The neck pivot (0,7,-10) lies near the front of the body. Its box rises 10 above the
        // pivot and 2 below it, and -0.52 rad (about 30°) about x tips it.
        root.m_171599_("neck",
                CubeListBuilder.m_171558_().m_171514_(0, 32)
                        .m_171481_(-2.5f, -10f, -2.5f, 5f, 12f, 5f),
                PartPose.m_171423_(0f, 7f, -10f, -0.52f, 0f, 0f));
        // The mane uses the neck's exact pivot and rotation, with a 2-wide box over z 0..5. It
        // lines up with the neck only while both poses stay equal.
        root.m_171599_("mane",
                CubeListBuilder.m_171558_().m_171514_(20, 32)
                        .m_171481_(-1f, -11f, 0f, 2f, 12f, 5f),
                PartPose.m_171423_(0f, 7f, -10f, -0.52f, 0f, 0f));
        // The head pivot (0,-5,-13) is set directly rather than derived from the neck, 12 units
        // above the neck pivot. The head handle is kept for the snout.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(34, 32)
                        .m_171481_(-3.5f, -3.5f, -7f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, -5f, -13f, 0f, 0f, 0f));
        // The snout box z -13..-7 starts at the head's front face (-7). Its 5x5x6 strip is 22x11
        // at u 88..110.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(88, 32)
                        .m_171481_(-2.5f, -1.5f, -13f, 5f, 5f, 6f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The legs run from pivot y 10 through 14 units to y 24, at z ±7. Their 16x18 strips tile
        // u 64..128 in the first band, beside the 64x32 body strip.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(64, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, -7f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(80, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, -7f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(96, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, 7f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(112, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, 7f, 0f, 0f, 0f));
        // The tail pivot (0,2,11) lies on the body's back face. The tail's 2x2x11 strip (26x13)
        // sits between the head's and snout's strips in the v 32 band.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(62, 32)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 11f),
                PartPose.m_171423_(0f, 2f, 11f, -0.61f, 0f, 0f));
        // The v 32 band holds neck (0..20), mane (20..34), head (34..62), tail (62..88) and snout
        // (88..110), which is why a 128-wide atlas is used.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Draugr → undead warrior: helm, mail body, long limbs. */
    public static LayerDefinition draugr() {
        // Head and body share the origin pivot, with the head at y -8..0 and the body at y 0..12.
        // Legs run 12..24, and the arms pivot at y 1 so their box tops meet the shoulder line at y
        // 0. The atlas has head 32x16 at (0,0), body 24x16 at (32,0) and four 16x16 limb strips
        // across v 16..32, which leaves v 32 onward for the helm.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head handle is kept so the helm can hang from it and follow its rotation.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Mail hauberk
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each arm has a 4-wide box on its outer side of the pivot at x ±4. The arms therefore
        // cover -8..-4 and 4..8, flanking the 8-wide body with no overlap.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The leg pivots at x ±2 with centred 4-wide boxes give x -4..0 and 0..4, filling the body
        // width exactly.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        // Iron helm over the head.
        head.m_171599_("helm",
                CubeListBuilder.m_171558_().m_171514_(0, 32)
                        .m_171481_(-4.5f, -9f, -4.5f, 9f, 4f, 9f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The helm's 9x4x9 box spans y -9..-5 and x ±4.5 from the head pivot. It sits one unit
        // above the head's top (-8) and half a unit beyond each side. Its 36x13 strip uses v
        // 32..45.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Fair Folk → tall and slender, with long thin limbs.
     */
    public static LayerDefinition fairFolk() {
        // Head and body share the pivot (0,2,0): the head spans y -3..2 and the 5x11x2 body y
        // 2..13. Legs run 13..24. The arms are 2 wide and the legs 2 wide at x ±1.25.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head texture sits at v 13, directly under the body's 14x13 strip at (0,0).
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 13)
                        .m_171481_(-2.5f, -5f, -2.5f, 5f, 5f, 5f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.5f, 0f, -1f, 5f, 11f, 2f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // Long thin arms at the sides.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(14, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 11f, 2f),
                PartPose.m_171423_(-2.5f, 3f, 0f, 0f, 0f, 0f));
        // The arms' 2x11x2 boxes need 8x13 strips at u 14 and 22. The right arm spans x -4.5..-2.5
        // and the left 2.5..4.5, against the body's ±2.5.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(22, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 11f, 2f),
                PartPose.m_171423_(2.5f, 3f, 0f, 0f, 0f, 0f));
        // The leg pivots at ±1.25 with 2-wide boxes give x -2.25..-0.25 and 0.25..2.25, leaving
        // half a unit between them inside the body width.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(30, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 11f, 2f),
                PartPose.m_171423_(-1.25f, 13f, 0f, 0f, 0f, 0f));
        // The leg strips run u 30..38 and 38..46, which completes a single band 46 wide.
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(38, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 11f, 2f),
                PartPose.m_171423_(1.25f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Woodwose → a towering, lumbering wild man: long legs and arms, a massive
     * head under a crown of bark strips.
     */
    public static LayerDefinition woodwose() {
        // This humanoid stands 47 units: the head spans y -23..-12, the body -12..6 and the legs
        // 6..24. The arms pivot at y -11, one unit below the body's top, so their boxes start
        // level with it.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head handle is kept for the hair. The 11-unit head needs a 44x22 strip, at u 24..68
        // of the second band.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(24, 24)
                        .m_171481_(-5.5f, -11f, -5.5f, 11f, 11f, 11f),
                PartPose.m_171423_(0f, -12f, 0f, 0f, 0f, 0f));
        // Broad torso.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5.5f, 0f, -3f, 11f, 18f, 6f),
                PartPose.m_171423_(0f, -12f, 0f, 0f, 0f, 0f));
        // Long bark-armed limbs.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(34, 0)
                        .m_171481_(-6f, -1f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(-5.5f, -11f, 0f, 0f, 0f, 0f));
        // The arms are 6 wide on the outer side of pivots at x ±5.5, so they cover x -11.5..-5.5
        // and 5.5..11.5.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(58, 0)
                        .m_171481_(0f, -1f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(5.5f, -11f, 0f, 0f, 0f, 0f));
        // The legs are 6 wide around pivots at x ±2.75, giving -5.75..0.25 and -0.25..5.75. They
        // overlap by half a unit at the centre and reach a quarter unit past the body's ±5.5.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(82, 0)
                        .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(-2.75f, 6f, 0f, 0f, 0f, 0f));
        // This leg's strip wraps to (0,24) because the first band is already used to u 106 by the
        // body (34), two arms and the right leg (24 each).
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(0, 24)
                        .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(2.75f, 6f, 0f, 0f, 0f, 0f));
        // Crown of hanging ivy/bark strips over the brow.
        head.m_171599_("hair",
                CubeListBuilder.m_171558_().m_171514_(68, 24)
                        .m_171481_(-6f, -11.5f, -6f, 12f, 3f, 12f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The hair's 12x3x12 box spans y -11.5..-8.5 over the head's top at -11, half a unit
        // beyond each side. Its 48x15 strip sits at u 68..116.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Seal → low body with head, snout, splayed front flippers and a flat tail. */
    public static LayerDefinition seal() {
        // The body pivot y 20 with an 8-tall box spans y 16..24, so the body itself rests on the
        // ground line instead of standing on legs.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The 10x8x16 body strip is 52 wide and 24 tall, which fills v 0..24.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -4f, -8f, 10f, 8f, 16f),
                PartPose.m_171423_(0f, 20f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The pivot (0,18,-8) lies on the body's front
        // face, and the head's box spans z -14..-8 and y 14.5..21.5.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 24)
                        .m_171481_(-3.5f, -3.5f, -6f, 7f, 7f, 6f),
                PartPose.m_171423_(0f, 18f, -8f, 0f, 0f, 0f));
        // With a zero pose the snout follows the head. Its box z -8..-6 starts 2 in front of the
        // head's face at -6.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(48, 24)
                        .m_171481_(-2f, -1f, -8f, 4f, 3f, 2f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Front flippers, tilted outward.
        root.m_171599_("flipper_right",
                CubeListBuilder.m_171558_().m_171514_(0, 37)
                        .m_171481_(-4f, 0f, -1f, 4f, 1f, 4f),
                PartPose.m_171423_(-5f, 23f, -4f, 0f, 0f, 0.35f));
        // The flippers pivot at (±5,23,-4) on the body's sides. Their 1-thick boxes fill y 23..24,
        // touching the ground line. Rotations of ±0.35 rad (about 20°) about z tilt them with
        // opposite signs; the right box spans x -9..-5, outside the body.
        root.m_171599_("flipper_left",
                CubeListBuilder.m_171558_().m_171514_(16, 37)
                        .m_171481_(0f, 0f, -1f, 4f, 1f, 4f),
                PartPose.m_171423_(5f, 23f, -4f, 0f, 0f, -0.35f));
        // The flat tail spans z 8..13 and y 21..23, directly behind the body's back face at z 8.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(26, 24)
                        .m_171481_(-3f, -1f, 0f, 6f, 2f, 5f),
                PartPose.m_171423_(0f, 22f, 8f, 0f, 0f, 0f));
        // The second band holds head (26x13), tail (22x7) and snout (12x5); the flippers' 16x5
        // strips start at v 37, below the head strip.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Selkie → human form: a humanoid frame with a hair cap over the head.
     */
    public static LayerDefinition selkie() {
        // Head and body share pivot y 2, the body is 11 tall to y 13, and the arms pivot at y 3.
        // The legs run 13..24. This is loathly lady's and rusalka's frame with a hair cap added.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head handle is kept so the hair follows the head's rotation.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // The arms are 11 tall with box tops one above their pivot at y 3, meeting the body's top
        // at y 2.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-4f, 3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(4f, 3f, 0f, 0f, 0f, 0f));
        // The legs are 4 wide at x ±2, covering -4..0 and 0..4; 13+11 reaches the ground at 24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-2f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(2f, 13f, 0f, 0f, 0f, 0f));
        // Hair cap over the head.
        head.m_171599_("hair",
                CubeListBuilder.m_171558_().m_171514_(0, 31)
                        .m_171481_(-4.5f, -8.5f, -4.5f, 9f, 2f, 9f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The hair texture starts at v 31 because the 11-tall limb strips occupy v 16..31 (height
        // 11+4). The 9x2x9 hair needs 36x11.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Lindworm → a wingless dragon: a horned head with a jaw, a neck, a long
     * segmented body tapering into two tail segments, and two forelegs.
     */
    public static LayerDefinition lindworm() {
        // The neck's box z -10..0 from pivot z -10 spans z -20..-10, and the head pivot sits at
        // its front end (-20). Six 12-deep segments follow end to end from z -10 to 62, their
        // pivot y stepping 14 to 19. All segments are root children, so turning one does not carry
        // the next, and any sway must be set per segment.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head handle is kept for the jaw and horns. The head's box z -10..0 from pivot z -20
        // places it at z -30..-20, ahead of the neck, with y 5..13.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(84, 22)
                        .m_171481_(-5f, -5f, -10f, 10f, 8f, 10f),
                PartPose.m_171423_(0f, 10f, -20f, 0f, 0f, 0f));
        // The jaw pivot (0,3,-1) is relative to the head and lies on the head's bottom face (box y
        // up to 3). The jaw therefore hinges there and hangs y 0..3 below it.
        head.m_171599_("jaw",
                CubeListBuilder.m_171558_().m_171514_(16, 60)
                        .m_171481_(-4f, 0f, -9f, 8f, 3f, 9f),
                PartPose.m_171423_(0f, 3f, -1f, 0f, 0f, 0f));
        // Horns swept back over the head.
        head.m_171599_("horn_right",
                CubeListBuilder.m_171558_().m_171514_(50, 60)
                        .m_171481_(-5f, -9f, -3f, 2f, 5f, 2f),
                PartPose.m_171423_(0f, 0f, 0f, -0.52f, 0f, 0f));
        // The horns share the head pivot and tilt by -0.52 rad (about 30°) about x. Their boxes
        // sit at x ±3..±5 on the head's side edges, rising y -9..-4 above its top at -5.
        head.m_171599_("horn_left",
                CubeListBuilder.m_171558_().m_171514_(58, 60)
                        .m_171481_(3f, -9f, -3f, 2f, 5f, 2f),
                PartPose.m_171423_(0f, 0f, 0f, -0.52f, 0f, 0f));
        // The neck strip (0,42) is 36x18, the first of the v 42 band.
        root.m_171599_("neck",
                CubeListBuilder.m_171558_().m_171514_(0, 42)
                        .m_171481_(-4f, -4f, -10f, 8f, 8f, 10f),
                PartPose.m_171423_(0f, 12f, -10f, 0f, 0f, 0f));

        // Body segments chained back from the neck, each a little lower and thinner.
        root.m_171599_("body_0",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-6f, -5f, 0f, 12f, 10f, 12f),
                PartPose.m_171423_(0f, 14f, -10f, 0f, 0f, 0f));
        // This segment's pivot z 2 is where body_0 ends (-10+12). It is one unit lower than body_0
        // and half a unit narrower on each side.
        root.m_171599_("body_1",
                CubeListBuilder.m_171558_().m_171514_(48, 0)
                        .m_171481_(-5.5f, -4.5f, 0f, 11f, 9f, 12f),
                PartPose.m_171423_(0f, 15f, 2f, 0f, 0f, 0f));
        // This segment starts at z 14, body_1's end, and is 10 wide by 8 tall.
        root.m_171599_("body_2",
                CubeListBuilder.m_171558_().m_171514_(0, 22)
                        .m_171481_(-5f, -4f, 0f, 10f, 8f, 12f),
                PartPose.m_171423_(0f, 16f, 14f, 0f, 0f, 0f));
        // This segment starts at z 26 and ends at 38, where tail_0 starts.
        root.m_171599_("body_3",
                CubeListBuilder.m_171558_().m_171514_(44, 22)
                        .m_171481_(-4f, -3.5f, 0f, 8f, 7f, 12f),
                PartPose.m_171423_(0f, 17f, 26f, 0f, 0f, 0f));
        // Tail: thinning toward the tip.
        root.m_171599_("tail_0",
                CubeListBuilder.m_171558_().m_171514_(36, 42)
                        .m_171481_(-3f, -3f, 0f, 6f, 6f, 12f),
                PartPose.m_171423_(0f, 18f, 38f, 0f, 0f, 0f));
        // The last tail segment starts at z 50, the end of tail_0 (38+12), so the whole body ends
        // at z 62.
        root.m_171599_("tail_1",
                CubeListBuilder.m_171558_().m_171514_(72, 42)
                        .m_171481_(-2f, -2f, 0f, 4f, 4f, 12f),
                PartPose.m_171423_(0f, 19f, 50f, 0f, 0f, 0f));

        // Two splayed forelegs.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(104, 42)
                .m_171481_(-2f, 0f, -2f, 4f, 10f, 4f), PartPose.m_171423_(-7f, 14f, -6f, -0.26f, 0f, 0.26f));
        // The forelegs pivot at x ±7, just outside body_0's ±6, and y 14 + 10 reaches 24 before
        // rotation. An x rotation of -0.26 and a z rotation of ±0.26 (about 15°) tip them forward
        // and splay them, with mirrored z signs.
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 60)
                .m_171481_(-2f, 0f, -2f, 4f, 10f, 4f), PartPose.m_171423_(7f, 14f, -6f, -0.26f, 0f, -0.26f));
        // The 128 atlas bands are: body_0 and body_1 at v 0..22; body_2, body_3 and the head at
        // 22..42; neck, tails and leg_0 at 42..60; then leg_1, jaw and both horns.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Hunt rider: a horse frame with a rider torso, helm and arms on top, and a
     * lance held forward.
     */
    public static LayerDefinition huntRider() {
        // The steed uses the kelpie's geometry, with the rider torso, helm, arms and lance layered
        // above it. All of them are root children, so posing the mount moves none of the rider
        // parts. The texture offsets differ from the kelpie's to make room for the rider strips.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // ── Steed ──
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -5f, -11f, 10f, 10f, 22f),
                PartPose.m_171423_(0f, 6f, 0f, 0f, 0f, 0f));
        // The neck strip starts at u 16 because leg_3's 16-wide strip takes (0,32).
        root.m_171599_("neck",
                CubeListBuilder.m_171558_().m_171514_(16, 32)
                        .m_171481_(-2.5f, -10f, -2.5f, 5f, 12f, 5f),
                PartPose.m_171423_(0f, 7f, -10f, -0.52f, 0f, 0f));
        root.m_171599_("mane",
                CubeListBuilder.m_171558_().m_171514_(36, 32)
                        .m_171481_(-1f, -11f, 0f, 2f, 12f, 5f),
                PartPose.m_171423_(0f, 7f, -10f, -0.52f, 0f, 0f));
        // The head's 7x7x7 box needs a 28x14 strip, placed at (0,50) under the v 32 band, whose
        // tallest strip (the neck) ends at v 49.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 50)
                        .m_171481_(-3.5f, -3.5f, -7f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, -5f, -13f, 0f, 0f, 0f));
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(78, 50)
                        .m_171481_(-2.5f, -1.5f, -13f, 5f, 5f, 6f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The legs start at u 68 because the 4-wide lance strip takes u 64..68. The legs then tile
        // through u 116.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(68, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, -7f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(84, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, -7f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(100, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, 7f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(0, 32)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, 7f, 0f, 0f, 0f));
        // The tail texture at (52,50) follows the two rider arm strips at u 28..52.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(52, 50)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 11f),
                PartPose.m_171423_(0f, 2f, 11f, -0.61f, 0f, 0f));
        // ── Rider ──
        root.m_171599_("rider_body",
                CubeListBuilder.m_171558_().m_171514_(50, 32)
                        .m_171481_(-4f, -12f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, -2f, 0f, 0f, 0f));
        // The helm, seated on top of the rider's torso.
        root.m_171599_("rider_head",
                CubeListBuilder.m_171558_().m_171514_(74, 32)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, -12f, -2f, 0f, 0f, 0f));
        // Arms angled forward toward the reins.
        root.m_171599_("rider_arm_right",
                CubeListBuilder.m_171558_().m_171514_(28, 50)
                        .m_171481_(-3f, -1f, -1.5f, 3f, 11f, 3f),
                PartPose.m_171423_(-4f, -11f, -2f, -0.7f, 0f, 0f));
        // The arms pivot at (±4,-11,-2), one unit below the rider torso's top at -12, matching the
        // torso pivot's z. An x rotation of -0.7 rad (about 40°) swings them forward.
        root.m_171599_("rider_arm_left",
                CubeListBuilder.m_171558_().m_171514_(40, 50)
                        .m_171481_(0f, -1f, -1.5f, 3f, 11f, 3f),
                PartPose.m_171423_(4f, -11f, -2f, -0.7f, 0f, 0f));
        // The long lance, tipped forward.
        root.m_171599_("spear",
                CubeListBuilder.m_171558_().m_171514_(64, 0)
                        .m_171481_(-0.5f, -20f, -0.5f, 1f, 30f, 1f),
                PartPose.m_171423_(-6f, -8f, -6f, -1.05f, 0f, 0f));
        // The rider torso spans y -12..0, and the helm box y -8..0 at pivot -12 stacks it at y
        // -20..-12, directly on top. The lance box runs 30 long around pivot (-6,-8,-6) and is
        // tilted by -1.05 rad (about 60°).
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Redcap → stumpy bruiser. */
    public static LayerDefinition redcap() {
        // Head and body share pivot y 8: the head spans 2..8, the body 8..16 and the legs 16..24.
        // The numbers match mare's. The first texture band holds the head (24x12), body (18x11)
        // and right arm (12x11); the other limbs use v 12.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3f, -6f, -3f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 8f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(24, 0)
                        .m_171481_(-3f, 0f, -1.5f, 6f, 8f, 3f),
                PartPose.m_171423_(0f, 8f, 0f, 0f, 0f, 0f));
        // The arms pivot at y 9 with boxes starting one unit above, so their tops meet the body's
        // top at y 8. The right arm spans x -6..-3.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(42, 0)
                        .m_171481_(-3f, -1f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(-3f, 9f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 12)
                        .m_171481_(0f, -1f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(3f, 9f, 0f, 0f, 0f, 0f));
        // The legs are 3 wide around x ±1.5, filling the body's -3..3.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(12, 12)
                        .m_171481_(-1.5f, 0f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(-1.5f, 16f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(24, 12)
                        .m_171481_(-1.5f, 0f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(1.5f, 16f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Knocker → small mine dwarf. */
    public static LayerDefinition knocker() {
        // Head and body share pivot y 10: the head spans 6..10, the body 10..17 and the legs
        // 17..24. The numbers match korrigan's, and the whole atlas fits in one band 60 wide and
        // at most 9 tall.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head texture comes last in the band at (44,0), after the body (12 wide) and four
        // 8-wide limb strips.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-2f, -4f, -2f, 4f, 4f, 4f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2f, 0f, -1f, 4f, 7f, 2f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        // The arms are 2 wide on the outer side of pivots at x ±2, covering x -4..-2 and 2..4
        // beside the 4-wide body.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(12, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-2f, 11f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(20, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(2f, 11f, 0f, 0f, 0f, 0f));
        // The legs are 2 wide around pivots at x ±1, covering -2..0 and 0..2 under the body.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(28, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-1f, 17f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(1f, 17f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Spriggan → wiry old man. */
    public static LayerDefinition spriggan() {
        // The head spans y 5..10 and the 5x7x2 body 10..17. The arms cover x -4.5..-2.5 and
        // 2.5..4.5. The legs at ±1.25 leave half a unit between them. The numbers match strix's.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The 5-unit head takes a 20x10 strip at (0,0), so the body strip starts at u 20.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.5f, -5f, -2.5f, 5f, 5f, 5f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(20, 0)
                        .m_171481_(-2.5f, 0f, -1f, 5f, 7f, 2f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(34, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-2.5f, 11f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(42, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(2.5f, 11f, 0f, 0f, 0f, 0f));
        // The right leg's strip takes u 50..58. The left leg wraps to (0,10), just below the
        // head's 10-tall strip.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(50, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-1.25f, 17f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(0, 10)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(1.25f, 17f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Púca → shaggy four-legged beast. */
    public static LayerDefinition puca() {
        // The 8x8x18 body at pivot y 9 spans y 5..13 and z -9..9. The legs are 12 tall from y 12
        // at z ±6, reaching 24. The head pivot is on the front face and the tail pivot on the
        // back.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -4f, -9f, 8f, 8f, 18f),
                PartPose.m_171423_(0f, 9f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. Its strip (36,26) follows the three rear-leg
        // strips in the v 26 band.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(36, 26)
                        .m_171481_(-3f, -3f, -6f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 8f, -9f, 0f, 0f, 0f));
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(22, 41)
                        .m_171481_(-1.5f, -0.5f, -10f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The 52-wide body strip leaves exactly 12 for one 3x12x3 leg strip (12x15) at u 52..64.
        // The other legs drop to v 26.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(52, 0)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(-2.5f, 12f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 26)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(2.5f, 12f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(12, 26)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(-2.5f, 12f, 6f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(24, 26)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(2.5f, 12f, 6f, 0f, 0f, 0f));
        // The tail strip (0,41) starts where the 15-tall leg strips from v 26 end. The snout strip
        // sits beside it at u 22.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(0, 41)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 9f),
                PartPose.m_171423_(0f, 6f, 9f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Bean Nighe → small hunched hag. */
    public static LayerDefinition beanNighe() {
        // Head and body share pivot y 4: the head spans -2..4, the body 4..14 and the legs 14..24.
        // The arms pivot at y 5 so their tops meet the body's top.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head strip is placed at (12,13), after the left leg's 12-wide strip at (0,13), since
        // the first band is full to u 54.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(12, 13)
                        .m_171481_(-3f, -6f, -3f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 4f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3f, 0f, -1.5f, 6f, 10f, 3f),
                PartPose.m_171423_(0f, 4f, 0f, 0f, 0f, 0f));
        // The arms are 3 wide outside pivots at x ±3, covering -6..-3 and 3..6.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(18, 0)
                        .m_171481_(-3f, -1f, -1.5f, 3f, 10f, 3f),
                PartPose.m_171423_(-3f, 5f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(30, 0)
                        .m_171481_(0f, -1f, -1.5f, 3f, 10f, 3f),
                PartPose.m_171423_(3f, 5f, 0f, 0f, 0f, 0f));
        // The legs are 3 wide around x ±1.5, filling the body's -3..3.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(42, 0)
                        .m_171481_(-1.5f, 0f, -1.5f, 3f, 10f, 3f),
                PartPose.m_171423_(-1.5f, 14f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(0, 13)
                        .m_171481_(-1.5f, 0f, -1.5f, 3f, 10f, 3f),
                PartPose.m_171423_(1.5f, 14f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Banshee → veiled gaunt woman. */
    public static LayerDefinition banshee() {
        // The head spans y -5..2, the 7x11x4 body 2..13 and the legs 13..24. The arms are 4 wide
        // at x -7.5..-3.5 and 3.5..7.5. The numbers match jenny greenteeth, nix and lemures.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head's 7-unit strip (28x14) goes last, at (32,15), ending at u 60.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(32, 15)
                        .m_171481_(-3.5f, -7f, -3.5f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3.5f, 0f, -2f, 7f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // The arm strips (16x15) follow the 22-wide body strip at u 22 and 38.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(22, 0)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-3.5f, 3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(38, 0)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(3.5f, 3f, 0f, 0f, 0f, 0f));
        // The legs are 4 wide around x ±1.75, covering -3.75..0.25 and -0.25..3.75, so they
        // overlap by half a unit at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(0, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-1.75f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(16, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(1.75f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Cu Sith → large hound. */
    public static LayerDefinition cuSith() {
        // The 10x10x20 body at pivot y 6 spans y 1..11 and z -10..10. The legs are 14 tall from y
        // 10 at z ±6. The head pivot (0,5,-10) is on the front face, and the tail pivot (0,2,10)
        // on the back.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 60x30, so the four leg strips (16x18) fit from u 60 to 124 in the
        // first band.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -5f, -10f, 10f, 10f, 20f),
                PartPose.m_171423_(0f, 6f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head's 8-unit strip is 32x16 at (0,30).
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 30)
                        .m_171481_(-4f, -4f, -8f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 5f, -10f, 0f, 0f, 0f));
        // The snout box z -12..-8 starts at the head's front face (-8). Its strip sits at (56,30),
        // after the tail's 24-wide strip.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(56, 30)
                        .m_171481_(-1.5f, -0.5f, -12f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(60, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(76, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(92, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, 6f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(108, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, 6f, 0f, 0f, 0f));
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(32, 30)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 10f),
                PartPose.m_171423_(0f, 2f, 10f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Cat Sith → a low-slung cat body: body, head with snout, four short legs
     * and a raised tail.
     */
    public static LayerDefinition catSith() {
        // The 5x5x10 body at pivot y 15.5 spans y 13..18 and z -5..5. The legs are 7 tall from y
        // 17, so they overlap the body's bottom by one unit and end at 24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 2·(5+10)=30 wide and 15 tall, which puts the leg strips from u 30 and
        // the head band at v 15.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.5f, -2.5f, -5f, 5f, 5f, 10f),
                PartPose.m_171423_(0f, 15.5f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The pivot (0,14.5,-5) is on the body's front
        // face, and the 4-unit box spans z -9..-5.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 15)
                        .m_171481_(-2f, -2f, -4f, 4f, 4f, 4f),
                PartPose.m_171423_(0f, 14.5f, -5f, 0f, 0f, 0f));
        // The snout box z -8..-4 starts at the head's front face (-4) and extends 4 more.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(32, 15)
                        .m_171481_(-1.5f, -0.5f, -8f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each 2x7x2 leg needs an 8x9 strip, so the four legs tile u 30..62 in the first band.
        root.m_171599_("leg_0",
                CubeListBuilder.m_171558_().m_171514_(30, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-1.5f, 17f, -3f, 0f, 0f, 0f));
        root.m_171599_("leg_1",
                CubeListBuilder.m_171558_().m_171514_(38, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(1.5f, 17f, -3f, 0f, 0f, 0f));
        root.m_171599_("leg_2",
                CubeListBuilder.m_171558_().m_171514_(46, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-1.5f, 17f, 3f, 0f, 0f, 0f));
        root.m_171599_("leg_3",
                CubeListBuilder.m_171558_().m_171514_(54, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(1.5f, 17f, 3f, 0f, 0f, 0f));
        // The tail pivot (0,14,5) lies on the back face, one unit below the body's top at 13, and
        // the tail tilts by -0.61 rad.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(16, 15)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 6f),
                PartPose.m_171423_(0f, 14f, 5f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Wulver → tall, broad humanoid. */
    public static LayerDefinition wulver() {
        // Head and body share pivot y -2: the head spans -11..-2, the body -2..11 and the legs
        // 11..24. The arms pivot at y -1. The numbers match dullahan's and ankou's.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The 9-unit head takes a 36x18 strip, so the body starts at u 36 (26x17) and the limbs at
        // v 18.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4.5f, -9f, -4.5f, 9f, 9f, 9f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-4.5f, 0f, -2f, 9f, 13f, 4f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        // The arms are 4 wide outside pivots at x ±4.5, covering -8.5..-4.5 and 4.5..8.5.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 18)
                        .m_171481_(-4f, -1f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(-4.5f, -1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 18)
                        .m_171481_(0f, -1f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(4.5f, -1f, 0f, 0f, 0f, 0f));
        // The legs are 4 wide around x ±2.25, covering -4.25..-0.25 and 0.25..4.25, leaving half a
        // unit between them.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 18)
                        .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(-2.25f, 11f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 18)
                        .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(2.25f, 11f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Nuckelavee → huge four-legged beast. */
    public static LayerDefinition nuckelavee() {
        // The 12x12x24 body at pivot y 3 spans y -3..9 and z -12..12. The legs are 16 tall from y
        // 8 at z ±8, overlapping the body by one unit and ending at 24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 72x36, so three leg strips (16x20) run u 72..120 and the fourth wraps
        // to (0,36).
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-6f, -6f, -12f, 12f, 12f, 24f),
                PartPose.m_171423_(0f, 3f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head's 32x16 strip follows leg_3's 16-wide
        // strip in the v 36 band.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(16, 36)
                        .m_171481_(-4f, -4f, -8f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 2f, -12f, 0f, 0f, 0f));
        // The snout box z -12..-8 starts at the head's front face (-8).
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(76, 36)
                        .m_171481_(-1.5f, -0.5f, -12f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(72, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 16f, 4f), PartPose.m_171423_(-4f, 8f, -8f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(88, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 16f, 4f), PartPose.m_171423_(4f, 8f, -8f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(104, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 16f, 4f), PartPose.m_171423_(-4f, 8f, 8f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(0, 36)
                .m_171481_(-2f, 0f, -2f, 4f, 16f, 4f), PartPose.m_171423_(4f, 8f, 8f, 0f, 0f, 0f));
        // The tail pivot (0,-2,12) is on the back face, one unit below the body's top at -3.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(48, 36)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 12f),
                PartPose.m_171423_(0f, -2f, 12f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Each-uisge → water-horse on the kelpie's scale, with a plain head and snout.
     */
    public static LayerDefinition eachUisge() {
        // The body and legs use the kelpie's numbers, but there is no neck or mane. The head pivot
        // (0,5,-11) sits directly on the body's front face, so the head box spans z -18..-11.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 64x32; the legs fill u 64..128 of the first band.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -5f, -11f, 10f, 10f, 22f),
                PartPose.m_171423_(0f, 6f, 0f, 0f, 0f, 0f));
        // Squared head with a snout.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 32)
                        .m_171481_(-3.5f, -3.5f, -7f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 5f, -11f, 0f, 0f, 0f));
        // The snout box z -11..-7 starts at the head's front face (-7). Its strip (54,32) follows
        // the tail's 26-wide strip.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(54, 32)
                        .m_171481_(-1.5f, -0.5f, -11f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The legs reach 10+14=24 at z ±7, the same as the kelpie's.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(64, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, -7f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(80, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, -7f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(96, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-3f, 10f, 7f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(112, 0)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(3f, 10f, 7f, 0f, 0f, 0f));
        // The tail texture (28,32) sits directly after the head's 28-wide strip.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(28, 32)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 11f),
                PartPose.m_171423_(0f, 2f, 11f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Jenny Greenteeth → gaunt green water-hag. */
    public static LayerDefinition jennyGreenteeth() {
        // This method repeats the banshee's part numbers and texture offsets exactly, so the two
        // layers lay out their textures the same way.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -5..2, with its pivot shared with the body so the head turns about the
        // neck point.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(32, 15)
                        .m_171481_(-3.5f, -7f, -3.5f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3.5f, 0f, -2f, 7f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // The right arm covers x -7.5..-3.5, outside the body's ±3.5.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(22, 0)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-3.5f, 3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(38, 0)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(3.5f, 3f, 0f, 0f, 0f, 0f));
        // The legs overlap by half a unit at the centre (-0.25..0.25) and run 13..24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(0, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-1.75f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(16, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(1.75f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Black Annis → large hag. */
    public static LayerDefinition blackAnnis() {
        // Head and body share pivot y -4: the head spans -14..-4, the body -4..10 and the legs
        // 10..24. The arms are 5 wide at x -10..-5 and 5..10. The numbers match vodyanoy's and
        // erlking's.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The 10-unit head needs a 40x20 strip, which fills the first band's height alone.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -10f, -5f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        // The body's 10x14x5 strip is 30x19 at (0,20), beside the right arm's 20x19 strip at u 30.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 20)
                        .m_171481_(-5f, 0f, -2.5f, 10f, 14f, 5f),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(30, 20)
                        .m_171481_(-5f, -1f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(-5f, -3f, 0f, 0f, 0f, 0f));
        // The left arm wraps to (0,39), since another 20-wide strip after u 50 would pass the 64
        // edge.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 39)
                        .m_171481_(0f, -1f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(5f, -3f, 0f, 0f, 0f, 0f));
        // The legs are 5 wide around x ±2.5, covering -5..0 and 0..5 and meeting at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(20, 39)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(-2.5f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(40, 39)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(2.5f, 10f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Afanc → enormous four-legged beast. */
    public static LayerDefinition afanc() {
        // The 16x16x30 body at pivot y -1 spans y -9..7 and z -15..15. The legs are 18 tall from y
        // 6, one unit inside the body, reaching 24 at z ±10.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 2·(16+30)=92 wide and 46 tall, leaving room for just one 20-wide leg
        // strip in the first band.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-8f, -8f, -15f, 16f, 16f, 30f),
                PartPose.m_171423_(0f, -1f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head's 40x20 strip sits at (60,46) after
        // three leg strips.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(60, 46)
                        .m_171481_(-5f, -5f, -10f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -2f, -15f, 0f, 0f, 0f));
        // The snout box z -14..-10 starts at the head's front face (-10).
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(34, 69)
                        .m_171481_(-1.5f, -0.5f, -14f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(92, 0)
                .m_171481_(-2.5f, 0f, -2.5f, 5f, 18f, 5f), PartPose.m_171423_(-5.5f, 6f, -10f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 46)
                .m_171481_(-2.5f, 0f, -2.5f, 5f, 18f, 5f), PartPose.m_171423_(5.5f, 6f, -10f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(20, 46)
                .m_171481_(-2.5f, 0f, -2.5f, 5f, 18f, 5f), PartPose.m_171423_(-5.5f, 6f, 10f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(40, 46)
                .m_171481_(-2.5f, 0f, -2.5f, 5f, 18f, 5f), PartPose.m_171423_(5.5f, 6f, 10f, 0f, 0f, 0f));
        // The tail pivot (0,-8,15) lies one unit below the body's top at -9. The tail's 34x17
        // strip wraps to v 69.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(0, 69)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 15f),
                PartPose.m_171423_(0f, -8f, 15f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Gwyllgi → shadowy hound.
     */
    public static LayerDefinition gwyllgi() {
        // The 9x9x18 body at pivot y 8.5 spans y 4..13 and z -9..9. The legs are 12 tall from y
        // 12, one unit inside it, at z ±6.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 54x27, so all four leg strips (12x15) go into the v 27 band.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4.5f, -4.5f, -9f, 9f, 9f, 18f),
                PartPose.m_171423_(0f, 8.5f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head strip sits at v 42, where the leg strips
        // end.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 42)
                        .m_171481_(-3.5f, -3.5f, -7f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 7.5f, -9f, 0f, 0f, 0f));
        // The snout strip runs u 50..64, exactly to the atlas edge.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(50, 42)
                        .m_171481_(-1.5f, -0.5f, -11f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(0, 27)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(-3f, 12f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(12, 27)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(3f, 12f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(24, 27)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(-3f, 12f, 6f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(36, 27)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 12f, 3f), PartPose.m_171423_(3f, 12f, 6f, 0f, 0f, 0f));
        // The tail pivot (0,5,9) is on the back face, one unit below the body's top at 4.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(28, 42)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 9f),
                PartPose.m_171423_(0f, 5f, 9f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Dullahan → tall walking humanoid. */
    public static LayerDefinition dullahan() {
        // This method repeats the wulver's part numbers and texture offsets, so the two layers lay
        // out their textures the same way.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -11..-2 around the shared head and body pivot.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4.5f, -9f, -4.5f, 9f, 9f, 9f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-4.5f, 0f, -2f, 9f, 13f, 4f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        // The arm tops sit at y -2, one unit above the arm pivot at -1, level with the body's top.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 18)
                        .m_171481_(-4f, -1f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(-4.5f, -1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 18)
                        .m_171481_(0f, -1f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(4.5f, -1f, 0f, 0f, 0f, 0f));
        // The legs run 11..24 with half a unit between them at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 18)
                        .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(-2.25f, 11f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 18)
                        .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(2.25f, 11f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * White Hart → lean deer body on four tall slender legs.
     */
    public static LayerDefinition whiteHart() {
        // The 8x8x18 body at pivot y 5 spans y 1..9 and z -9..9. The 16-tall legs start at y 8,
        // one unit inside the body, so they reach 24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Lean deer body on four tall slender legs.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -4f, -9f, 8f, 8f, 18f),
                PartPose.m_171423_(0f, 5f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head pivot (0,4,-9) is on the body's front
        // face.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(36, 26)
                        .m_171481_(-3f, -3f, -6f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 4f, -9f, 0f, 0f, 0f));
        // The snout box z -10..-6 starts at the head's front face (-6).
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(22, 45)
                        .m_171481_(-1.5f, -0.5f, -10f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Each 3x16x3 leg needs a 12x19 strip. Only one fits beside the 52-wide body strip; the
        // rest use the v 26 band.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(52, 0)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 16f, 3f), PartPose.m_171423_(-2.5f, 8f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 26)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 16f, 3f), PartPose.m_171423_(2.5f, 8f, -6f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(12, 26)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 16f, 3f), PartPose.m_171423_(-2.5f, 8f, 6f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(24, 26)
                .m_171481_(-1.5f, 0f, -1.5f, 3f, 16f, 3f), PartPose.m_171423_(2.5f, 8f, 6f, 0f, 0f, 0f));
        // The tail strip (0,45) starts where the 19-tall leg strips from v 26 end.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(0, 45)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 9f),
                PartPose.m_171423_(0f, 2f, 9f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Barrow-wight → standard-sized undead humanoid. */
    public static LayerDefinition barrowWight() {
        // This method repeats the draugr's parts and offsets without the helm child, so the head
        // handle is not kept.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -8..0, turning about the origin pivot it shares with the body.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // old rusted mail coat
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arms span x -8..-4 and 4..8 and pivot at y 1.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs fill the body's width (-4..4) and run 12..24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Will's Mother → standard-sized humanoid. */
    public static LayerDefinition willsMother() {
        // This method again uses the draugr's numbers without a helm, so the head and body pivots
        // both sit at the origin.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head's 32x16 strip at (0,0) is the widest of the first band.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arm strips at v 16 are 16x16 each.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs' pivots at y 12 sit on the body's bottom face.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Loathly Lady → slightly shorter humanoid. */
    public static LayerDefinition loathlyLady() {
        // Every y pivot is moved two units down from the 8-unit humanoid and the body, arms and
        // legs are one unit shorter, so the figure is 22 tall. The numbers match rusalka's and the
        // selkie's without its hair.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -6..2, around the pivot it shares with the body.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // The arm pivot y 3 sits one below the body's top at y 2.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-4f, 3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(4f, 3f, 0f, 0f, 0f, 0f));
        // The legs run 13+11=24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-2f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(2f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Leshy → a towering forest man: a large blocky frame with stout limbs.
     */
    public static LayerDefinition leshy() {
        // Head and body share pivot y -12: the head spans -24..-12, the body -12..6 and the legs
        // 6..24. The arms are 6 wide at x -12..-6 and 6..12. The numbers match herne's.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Large head, pivoting at the neck.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-6f, -12f, -6f, 12f, 12f, 12f),
                PartPose.m_171423_(0f, -12f, 0f, 0f, 0f, 0f));
        // Broad trunk torso.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(48, 0)
                        .m_171481_(-6f, 0f, -3f, 12f, 18f, 6f),
                PartPose.m_171423_(0f, -12f, 0f, 0f, 0f, 0f));
        // The right arm's 6x18x6 strip (24x24) runs u 84..108, after the head (48) and body (36)
        // strips.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(84, 0)
                        .m_171481_(-6f, -1f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(-6f, -11f, 0f, 0f, 0f, 0f));
        // The left arm wraps to (0,24), since the first band is used to u 108.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 24)
                        .m_171481_(0f, -1f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(6f, -11f, 0f, 0f, 0f, 0f));
        // The legs are 6 wide around x ±3, covering -6..0 and 0..6 and filling the body's 12
        // width.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(24, 24)
                        .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(-3f, 6f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 24)
                        .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(3f, 6f, 0f, 0f, 0f, 0f));
        // A 128 atlas is needed because the first band alone is 108 wide.
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /**
     * Rusalka → a slender humanoid woman.
     */
    public static LayerDefinition rusalka() {
        // This method repeats loathly lady's numbers, a 22-tall humanoid with 11-tall limbs.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -6..2 around the pivot (0,2,0) it shares with the body.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // The arms' box tops sit at y 2, one above their pivots at y 3.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-4f, 3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(4f, 3f, 0f, 0f, 0f, 0f));
        // The legs cover x -4..0 and 0..4 and run 13..24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-2f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(2f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Vodyanoy → a large, broad, stump-bodied water-devil.
     */
    public static LayerDefinition vodyanoy() {
        // This method repeats the black annis's numbers: head -14..-4, body -4..10, legs 10..24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Big round head, no neck.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -10f, -5f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        // The body strip at (0,20) sits directly under the head's 20-tall strip.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 20)
                        .m_171481_(-5f, 0f, -2.5f, 10f, 14f, 5f),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        // Heavy arms.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(30, 20)
                        .m_171481_(-5f, -1f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(-5f, -3f, 0f, 0f, 0f, 0f));
        // The left arm wraps to v 39, under the body's 19-tall strip.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 39)
                        .m_171481_(0f, -1f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(5f, -3f, 0f, 0f, 0f, 0f));
        // The legs' 20x19 strips sit at u 20 and 40 of the v 39 band, ending at u 60.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(20, 39)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(-2.5f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(40, 39)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(2.5f, 10f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Hut-witch → a standard-sized humanoid old woman.
     */
    public static LayerDefinition hutWitch() {
        // This method repeats the draugr's frame without a helm: an origin pivot for head and
        // body, with the legs reaching 24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -8..0 above the shared pivot.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arms span x -8..-4 and 4..8.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs start at y 12, the body's bottom face.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Erlking → a tall lord: a weighted head and broad shoulders.
     */
    public static LayerDefinition erlking() {
        // This method repeats the black annis's numbers, so its texture is laid out the same way.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The 10-unit head spans y -14..-4 and x -5..5.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, -10f, -5f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 20)
                        .m_171481_(-5f, 0f, -2.5f, 10f, 14f, 5f),
                PartPose.m_171423_(0f, -4f, 0f, 0f, 0f, 0f));
        // The arms pivot at y -3, one below the body's top at -4.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(30, 20)
                        .m_171481_(-5f, -1f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(-5f, -3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 39)
                        .m_171481_(0f, -1f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(5f, -3f, 0f, 0f, 0f, 0f));
        // The legs run 10..24 and meet at x 0.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(20, 39)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(-2.5f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(40, 39)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 14f, 5f),
                PartPose.m_171423_(2.5f, 10f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Kobold → a small humanoid with a blocky head and short limbs.
     */
    public static LayerDefinition kobold() {
        // Head and body share pivot y 12: the head spans 8..12, the 4x6x2 body 12..18 and the legs
        // 18..24. The whole texture fits one band 60 wide and at most 8 tall. The numbers match
        // the house kobold's.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Small blocky head.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2f, -4f, -2f, 4f, 4f, 4f),
                PartPose.m_171423_(0f, 12f, 0f, 0f, 0f, 0f));
        // The body strip (12x8) starts at u 16, after the head's 16x8 strip.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(16, 0)
                        .m_171481_(-2f, 0f, -1f, 4f, 6f, 2f),
                PartPose.m_171423_(0f, 12f, 0f, 0f, 0f, 0f));
        // The arms are 2 wide at x -4..-2 and 2..4 and pivot one below the body's top.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(28, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(-2f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(2f, 13f, 0f, 0f, 0f, 0f));
        // The legs are 2 wide at x -2..0 and 0..2.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(-1f, 18f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(52, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(1f, 18f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * House-kobold → the same small humanoid frame as the kobold.
     */
    public static LayerDefinition houseKobold() {
        // This method repeats the kobold's numbers and offsets exactly.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y 8..12 around the pivot shared with the body.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2f, -4f, -2f, 4f, 4f, 4f),
                PartPose.m_171423_(0f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(16, 0)
                        .m_171481_(-2f, 0f, -1f, 4f, 6f, 2f),
                PartPose.m_171423_(0f, 12f, 0f, 0f, 0f, 0f));
        // The arm strips (8x8) sit at u 28 and 36.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(28, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(-2f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(2f, 13f, 0f, 0f, 0f, 0f));
        // The legs' pivots at y 18 sit on the body's bottom face; 18+6 reaches 24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(-1f, 18f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(52, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f),
                PartPose.m_171423_(1f, 18f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Nix → a slight humanoid water spirit.
     */
    public static LayerDefinition nix() {
        // This method repeats the banshee's numbers and offsets: head y -5..2, body 2..13, legs
        // 13..24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Short slight frame with a weighted head.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(32, 15)
                        .m_171481_(-3.5f, -7f, -3.5f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3.5f, 0f, -2f, 7f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // The arms cover x -7.5..-3.5 and 3.5..7.5.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(22, 0)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-3.5f, 3f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(38, 0)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(3.5f, 3f, 0f, 0f, 0f, 0f));
        // The legs overlap by half a unit at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(0, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-1.75f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(16, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(1.75f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Fossegrim → a standard-sized humanoid spirit.
     */
    public static LayerDefinition fossegrim() {
        // This method repeats the draugr's frame without a helm, a 32-tall humanoid from y -8 to
        // 24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head turns about the origin, its box spanning y -8..0.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arms pivot at y 1 with box tops at y 0.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs fill x -4..4 under the body.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Mare → a small, stocky humanoid frame.
     */
    public static LayerDefinition mare() {
        // This method repeats the redcap's numbers: head 2..8, body 8..16, legs 16..24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head strip takes u 0..24 of the first band.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3f, -6f, -3f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 8f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(24, 0)
                        .m_171481_(-3f, 0f, -1.5f, 6f, 8f, 3f),
                PartPose.m_171423_(0f, 8f, 0f, 0f, 0f, 0f));
        // The right arm's strip runs u 42..54, the last in the first band.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(42, 0)
                        .m_171481_(-3f, -1f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(-3f, 9f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 12)
                        .m_171481_(0f, -1f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(3f, 9f, 0f, 0f, 0f, 0f));
        // The legs are 3 wide at x -3..0 and 0..3.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(12, 12)
                        .m_171481_(-1.5f, 0f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(-1.5f, 16f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(24, 12)
                        .m_171481_(-1.5f, 0f, -1.5f, 3f, 8f, 3f),
                PartPose.m_171423_(1.5f, 16f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Krampus → a huge brute: bulked arms and heavy legs.
     */
    public static LayerDefinition krampus() {
        // Head and body share pivot y -8: the head spans -18..-8, the body -8..8 and the legs
        // 8..24. The arms are 5 wide at x -10..-5 and 5..10. The numbers match the green knight's.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Large head, pivoting at the neck.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 42)
                        .m_171481_(-5f, -10f, -5f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -8f, 0f, 0f, 0f, 0f));
        // Big muscled chest.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, 0f, -2.5f, 10f, 16f, 5f),
                PartPose.m_171423_(0f, -8f, 0f, 0f, 0f, 0f));
        // The right arm's strip (20x21) follows the 30-wide body strip at u 30.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(30, 0)
                        .m_171481_(-5f, -1f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(-5f, -7f, 0f, 0f, 0f, 0f));
        // The left arm wraps to (0,21) under the body strip.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 21)
                        .m_171481_(0f, -1f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(5f, -7f, 0f, 0f, 0f, 0f));
        // The legs are 5 wide around x ±2.5 and meet at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(20, 21)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(-2.5f, 8f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(40, 21)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(2.5f, 8f, 0f, 0f, 0f, 0f));
        // The head strip sits last, at (0,42), under the 21-tall limb strips, and takes 40x20.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Perchta → a standard-sized humanoid woman.
     */
    public static LayerDefinition perchta() {
        // This method repeats the draugr's frame without a helm, with all pivots on the x=0 and
        // z=0 lines except the limbs.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Head, pivoting at the neck.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The body spans y 0..12 and x -4..4 below the shared pivot.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arm strips at v 16 are 16 wide.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs run 12..24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Tatzelwurm → a small four-legged reptile: a low tubular body on four
     * stubby legs under a snouty head, with a tail behind.
     */
    public static LayerDefinition tatzelwurm() {
        // The 7x7x22 body at pivot y 15.5 spans y 12..19 and z -11..11. The legs are 6 tall from y
        // 18, one unit inside it, at z ±9. The head pivot is on the front face and the tail pivot
        // on the back.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Long low tubular body.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3.5f, -3.5f, -11f, 7f, 7f, 22f),
                PartPose.m_171423_(0f, 15.5f, 0f, 0f, 0f, 0f));
        // Snouty head at the front end.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(26, 29)
                        .m_171481_(-3f, -3f, -6f, 6f, 6f, 6f),
                PartPose.m_171423_(0f, 14.5f, -11f, 0f, 0f, 0f));
        // The snout box z -10..-6 starts at the head's front face (-6). Its strip (24,42) follows
        // the three 8-wide leg strips.
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(24, 42)
                        .m_171481_(-1.5f, -0.5f, -10f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // Four stubby reptile legs along the sides.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(50, 29)
                .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f), PartPose.m_171423_(-2.5f, 18f, -9f, 0f, 0f, 0f));
        // The 58x29 body strip leaves room for one 8x8 leg strip in the v 29 band after head and
        // tail. The other legs start at (0,42), where the tail strip ends.
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 42)
                .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f), PartPose.m_171423_(2.5f, 18f, -9f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(8, 42)
                .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f), PartPose.m_171423_(-2.5f, 18f, 9f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(16, 42)
                .m_171481_(-1f, 0f, -1f, 2f, 6f, 2f), PartPose.m_171423_(2.5f, 18f, 9f, 0f, 0f, 0f));
        // Tail trailing behind.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(0, 29)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 11f),
                PartPose.m_171423_(0f, 13f, 11f, -0.61f, 0f, 0f));
        // The tail pivot (0,13,11) lies one below the body's top at 12 and tilts by -0.61 rad.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Ankou → a tall, narrow humanoid frame.
     */
    public static LayerDefinition ankou() {
        // This method repeats the wulver's numbers: head -11..-2, body -2..11, legs 11..24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Large head, pivoting at the neck.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4.5f, -9f, -4.5f, 9f, 9f, 9f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        // The body's 26x17 strip starts at u 36, after the head's 36-wide strip.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-4.5f, 0f, -2f, 9f, 13f, 4f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        // The arms cover x -8.5..-4.5 and 4.5..8.5.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 18)
                        .m_171481_(-4f, -1f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(-4.5f, -1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 18)
                        .m_171481_(0f, -1f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(4.5f, -1f, 0f, 0f, 0f, 0f));
        // The legs leave half a unit between them at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 18)
                        .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(-2.25f, 11f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 18)
                        .m_171481_(-2f, 0f, -2f, 4f, 13f, 4f),
                PartPose.m_171423_(2.25f, 11f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Korrigan → small dwarf-like humanoid. */
    public static LayerDefinition korrigan() {
        // This method repeats the knocker's numbers and offsets: head 6..10, body 10..17, legs
        // 17..24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head strip sits at (44,0), the last in the single band.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-2f, -4f, -2f, 4f, 4f, 4f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2f, 0f, -1f, 4f, 7f, 2f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        // The arms are 2 wide on the outer side of x ±2.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(12, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-2f, 11f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(20, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(2f, 11f, 0f, 0f, 0f, 0f));
        // The legs run from y 17 for 7 units to 24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(28, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-1f, 17f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(36, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(1f, 17f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Tarasque → massive four-legged beast. */
    public static LayerDefinition tarasque() {
        // The 18x18x34 body at pivot y -2 spans y -11..7 and z -17..17. The legs are 18 tall from
        // y 6, one unit inside it, at x ±6 and z ±11.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 104x52, leaving room for just one 24-wide leg strip in the first band.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-9f, -9f, -17f, 18f, 18f, 34f),
                PartPose.m_171423_(0f, -2f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head's 40x20 strip sits at (72,52), after
        // three leg strips.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(72, 52)
                        .m_171481_(-5f, -5f, -10f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -3f, -17f, 0f, 0f, 0f));
        // The snout box z -14..-10 starts at the head's front face (-10).
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(38, 76)
                        .m_171481_(-1.5f, -0.5f, -14f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(104, 0)
                .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f), PartPose.m_171423_(-6f, 6f, -11f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(0, 52)
                .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f), PartPose.m_171423_(6f, 6f, -11f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(24, 52)
                .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f), PartPose.m_171423_(-6f, 6f, 11f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(48, 52)
                .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f), PartPose.m_171423_(6f, 6f, 11f, 0f, 0f, 0f));
        // The tail pivot (0,-10,17) lies one unit below the body's top at -11, and its 38x19 strip
        // wraps to v 76.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(0, 76)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 17f),
                PartPose.m_171423_(0f, -10f, 17f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Melusine → standard-sized humanoid woman. */
    public static LayerDefinition melusine() {
        // This method repeats the draugr's frame without a helm.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head and body share the origin pivot.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arms flank the body at x -8..-4 and 4..8.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs run 12..24 and meet at the centre.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Strix → a small compact creature: round head, tucked body, folded wings
     * at the sides and short legs.
     */
    public static LayerDefinition strix() {
        // This method repeats the spriggan's numbers and offsets: head 5..10, body 10..17, legs
        // 17..24.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Round watchful head.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2.5f, -5f, -2.5f, 5f, 5f, 5f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        // Compact feathered body.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(20, 0)
                        .m_171481_(-2.5f, 0f, -1f, 5f, 7f, 2f),
                PartPose.m_171423_(0f, 10f, 0f, 0f, 0f, 0f));
        // Folded wings at the sides.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(34, 0)
                        .m_171481_(-2f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-2.5f, 11f, 0f, 0f, 0f, 0f));
        // The arms' boxes start one above their pivots at y 11, meeting the body's top at y 10.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(42, 0)
                        .m_171481_(0f, -1f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(2.5f, 11f, 0f, 0f, 0f, 0f));
        // Short legs.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(50, 0)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(-1.25f, 17f, 0f, 0f, 0f, 0f));
        // The left leg's strip wraps to (0,10) under the head strip.
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(0, 10)
                        .m_171481_(-1f, 0f, -1f, 2f, 7f, 2f),
                PartPose.m_171423_(1.25f, 17f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Lemures → a slight, pallid humanoid dead soul.
     */
    public static LayerDefinition lemures() {
        // This method repeats the banshee's numbers and offsets.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Head, pivoting at the neck.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(32, 15)
                        .m_171481_(-3.5f, -7f, -3.5f, 7f, 7f, 7f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // Tattered shroud for a body.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-3.5f, 0f, -2f, 7f, 11f, 4f),
                PartPose.m_171423_(0f, 2f, 0f, 0f, 0f, 0f));
        // Arms hanging slack.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(22, 0)
                        .m_171481_(-4f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-3.5f, 3f, 0f, 0f, 0f, 0f));
        // The arms pivot at x ±3.5, the body's side faces.
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(38, 0)
                        .m_171481_(0f, -1f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(3.5f, 3f, 0f, 0f, 0f, 0f));
        // The legs overlap by half a unit at the centre and end at 24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(0, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(-1.75f, 13f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(16, 15)
                        .m_171481_(-2f, 0f, -2f, 4f, 11f, 4f),
                PartPose.m_171423_(1.75f, 13f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Lamia → standard-sized humanoid frame.
     */
    public static LayerDefinition lamia() {
        // This method repeats the draugr's frame without a helm.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -8..0 above the origin pivot.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-4f, -8f, -4f, 8f, 8f, 8f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(32, 0)
                        .m_171481_(-4f, 0f, -2f, 8f, 12f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The arms cover x -8..-4 and 4..8.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(0, 16)
                        .m_171481_(-4f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-4f, 1f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(16, 16)
                        .m_171481_(0f, -1f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(4f, 1f, 0f, 0f, 0f, 0f));
        // The legs run 12..24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(32, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(-2f, 12f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 16)
                        .m_171481_(-2f, 0f, -2f, 4f, 12f, 4f),
                PartPose.m_171423_(2f, 12f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Wyvern → large four-legged dragon body with a long tail. */
    public static LayerDefinition wyvern() {
        // The 14x14x30 body at pivot y 4 spans y -3..11 and z -15..15. The legs are 14 tall from y
        // 10, one unit inside it, at x ±5 and z ±11.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The body strip is 88x44, and the head strip (36x18) follows it at u 88.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-7f, -7f, -15f, 14f, 14f, 30f),
                PartPose.m_171423_(0f, 4f, 0f, 0f, 0f, 0f));
        // The head handle is kept for the snout. The head pivot (0,3,-15) is on the front face.
        PartDefinition head = root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(88, 0)
                        .m_171481_(-4.5f, -4.5f, -9f, 9f, 9f, 9f),
                PartPose.m_171423_(0f, 3f, -15f, 0f, 0f, 0f));
        // The snout box z -13..-9 starts at the head's front face (-9).
        head.m_171599_("snout",
                CubeListBuilder.m_171558_().m_171514_(98, 44)
                        .m_171481_(-1.5f, -0.5f, -13f, 3f, 3f, 4f),
                PartPose.m_171423_(0f, 0f, 0f, 0f, 0f, 0f));
        // The four leg strips (16x18) fill u 0..64 of the v 44 band.
        root.m_171599_("leg_0", CubeListBuilder.m_171558_().m_171514_(0, 44)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-5f, 10f, -11f, 0f, 0f, 0f));
        root.m_171599_("leg_1", CubeListBuilder.m_171558_().m_171514_(16, 44)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(5f, 10f, -11f, 0f, 0f, 0f));
        root.m_171599_("leg_2", CubeListBuilder.m_171558_().m_171514_(32, 44)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(-5f, 10f, 11f, 0f, 0f, 0f));
        root.m_171599_("leg_3", CubeListBuilder.m_171558_().m_171514_(48, 44)
                .m_171481_(-2f, 0f, -2f, 4f, 14f, 4f), PartPose.m_171423_(5f, 10f, 11f, 0f, 0f, 0f));
        // The tail pivot (0,-2,15) is one below the body's top at -3. Its 34x17 strip is at u
        // 64..98, followed by the snout strip.
        root.m_171599_("tail",
                CubeListBuilder.m_171558_().m_171514_(64, 44)
                        .m_171481_(-1f, 0f, 0f, 2f, 2f, 15f),
                PartPose.m_171423_(0f, -2f, 15f, -0.61f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Cailleach → towering humanoid hag. */
    public static LayerDefinition cailleach() {
        // Head and body share pivot y -14: the head spans -27..-14, the body -14..5 and the legs
        // 5..24. The arms are 6 wide at x -12.5..-6.5 and 6.5..12.5.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-6.5f, -13f, -6.5f, 13f, 13f, 13f),
                PartPose.m_171423_(0f, -14f, 0f, 0f, 0f, 0f));
        // The body's 13x19x6 strip is 38x25 at u 52, after the head's 52x26 strip.
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(52, 0)
                        .m_171481_(-6.5f, 0f, -3f, 13f, 19f, 6f),
                PartPose.m_171423_(0f, -14f, 0f, 0f, 0f, 0f));
        // The right arm's strip (24x25) ends at u 114.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(90, 0)
                        .m_171481_(-6f, -1f, -3f, 6f, 19f, 6f),
                PartPose.m_171423_(-6.5f, -13f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 26)
                        .m_171481_(0f, -1f, -3f, 6f, 19f, 6f),
                PartPose.m_171423_(6.5f, -13f, 0f, 0f, 0f, 0f));
        // The legs are 6 wide around x ±3.25, covering -6.25..-0.25 and 0.25..6.25, leaving half a
        // unit between them.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(24, 26)
                        .m_171481_(-3f, 0f, -3f, 6f, 19f, 6f),
                PartPose.m_171423_(-3.25f, 5f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 26)
                        .m_171481_(-3f, 0f, -3f, 6f, 19f, 6f),
                PartPose.m_171423_(3.25f, 5f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Herne → towering humanoid, same frame as the leshy. */
    public static LayerDefinition herne() {
        // This method repeats the leshy's numbers and offsets.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head spans y -24..-12 around the shared pivot.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-6f, -12f, -6f, 12f, 12f, 12f),
                PartPose.m_171423_(0f, -12f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(48, 0)
                        .m_171481_(-6f, 0f, -3f, 12f, 18f, 6f),
                PartPose.m_171423_(0f, -12f, 0f, 0f, 0f, 0f));
        // The arms cover x -12..-6 and 6..12.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(84, 0)
                        .m_171481_(-6f, -1f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(-6f, -11f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 24)
                        .m_171481_(0f, -1f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(6f, -11f, 0f, 0f, 0f, 0f));
        // The legs fill x -6..6 and run 6..24.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(24, 24)
                        .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(-3f, 6f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(48, 24)
                        .m_171481_(-3f, 0f, -3f, 6f, 18f, 6f),
                PartPose.m_171423_(3f, 6f, 0f, 0f, 0f, 0f));
        return LayerDefinition.m_171565_(mesh, 128, 128);
    }

    /** Green Knight → huge humanoid, same frame as the krampus. */
    public static LayerDefinition greenKnight() {
        // This method repeats the krampus's numbers and offsets.
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The head strip is at (0,42), below the limb strips.
        root.m_171599_("head",
                CubeListBuilder.m_171558_().m_171514_(0, 42)
                        .m_171481_(-5f, -10f, -5f, 10f, 10f, 10f),
                PartPose.m_171423_(0f, -8f, 0f, 0f, 0f, 0f));
        root.m_171599_("body",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-5f, 0f, -2.5f, 10f, 16f, 5f),
                PartPose.m_171423_(0f, -8f, 0f, 0f, 0f, 0f));
        // The arms pivot at y -7, one below the body's top at -8.
        root.m_171599_("arm_right",
                CubeListBuilder.m_171558_().m_171514_(30, 0)
                        .m_171481_(-5f, -1f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(-5f, -7f, 0f, 0f, 0f, 0f));
        root.m_171599_("arm_left",
                CubeListBuilder.m_171558_().m_171514_(0, 21)
                        .m_171481_(0f, -1f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(5f, -7f, 0f, 0f, 0f, 0f));
        // The legs run 8..24 and meet at x 0.
        root.m_171599_("leg_right",
                CubeListBuilder.m_171558_().m_171514_(20, 21)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(-2.5f, 8f, 0f, 0f, 0f, 0f));
        root.m_171599_("leg_left",
                CubeListBuilder.m_171558_().m_171514_(40, 21)
                        .m_171481_(-2.5f, 0f, -2.5f, 5f, 16f, 5f),
                PartPose.m_171423_(2.5f, 8f, 0f, 0f, 0f, 0f));
        // A 64 atlas holds this layout because no band passes u 60.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }
}
