/*
 * Holds an editable mesh: vertex positions with a parallel list of stable vertex UUIDs, undirected
 * edges, and triangle faces that carry UVs, a group UUID, a texture, render and collision flags
 * and a collision material, plus mesh-wide render and collision settings. Edit methods take a face
 * index but act on every face sharing that face's group, so a polygon added in one call is
 * textured, hidden or made solid as a unit. Each edit that actually changes state raises a
 * revision counter. State is saved through a codec that migrates older formats, and sent over the
 * network by a matched write and read pair. Both paths end in the private constructor, which
 * copies, clamps and prunes the input.
 */
package com.fenveza.nmesh.mesh;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class EditableMesh {
	/**
	 * These caps are enforced by addVertex and addPolygonFace, and they bound the counts taken
	 * from a buffer in read.
	 */
	public static final int MAX_VERTICES = 16_384;
	public static final int MAX_FACES = 32_768;
	/**
	 * Encoding always writes this value as format_version. Data without that field decodes as
	 * version 1, so its faces go through legacy migration in decoded.
	 */
	private static final int CURRENT_FORMAT = 2;

	// The legacy collision fields are only read for migration and are always written empty.
	public static final Codec<EditableMesh> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.STRING.fieldOf("id").forGetter(mesh -> mesh.id.toString()),
			Codec.STRING.optionalFieldOf("name", "Mesh").forGetter(mesh -> mesh.name),
			Codec.INT.optionalFieldOf("format_version", 1).forGetter(mesh -> CURRENT_FORMAT),
			Vec3.CODEC.listOf().optionalFieldOf("vertices", List.of()).forGetter(mesh -> mesh.vertices),
			Codec.STRING.listOf().optionalFieldOf("vertex_ids", List.of()).forGetter(mesh -> mesh.vertexIds.stream().map(UUID::toString).toList()),
			MeshEdge.CODEC.listOf().optionalFieldOf("edges", List.of()).forGetter(mesh -> mesh.edges),
			MeshFace.CODEC.listOf().optionalFieldOf("faces", List.of()).forGetter(mesh -> mesh.faces),
			MeshRenderSettings.CODEC.optionalFieldOf("render", MeshRenderSettings.DEFAULT).forGetter(mesh -> mesh.renderSettings),
			Vec3.CODEC.listOf().optionalFieldOf("collision_points", List.of()).forGetter(mesh -> List.of()),
			MeshFace.CODEC.listOf().optionalFieldOf("collision_faces", List.of()).forGetter(mesh -> List.of()),
			Vec3.CODEC.listOf().optionalFieldOf("collision_cutout_points", List.of()).forGetter(mesh -> List.of()),
			MeshFace.CODEC.listOf().optionalFieldOf("collision_cutout_faces", List.of()).forGetter(mesh -> List.of()),
			Codec.INT.optionalFieldOf("collision_resolution", 8).forGetter(mesh -> mesh.collisionResolution),
			Codec.FLOAT.optionalFieldOf("collision_thickness", 0.075F).forGetter(mesh -> mesh.collisionThickness),
			Codec.LONG.optionalFieldOf("revision", 0L).forGetter(mesh -> mesh.revision)
	).apply(instance, EditableMesh::decoded));

	private final UUID id;
	private String name;
	private final List<Vec3> vertices;
	/**
	 * Kept parallel to vertices: entry i is the id of vertex i. Ids are unique after
	 * normalizedVertexIds, and they are added and removed at the same index as their vertex.
	 */
	private final List<UUID> vertexIds;
	private final List<MeshEdge> edges;
	/**
	 * Only triangles are stored; a polygon becomes several triangles that share one groupId.
	 */
	private final List<MeshFace> faces;
	private MeshRenderSettings renderSettings;
	private int collisionResolution;
	private float collisionThickness;
	/**
	 * Never negative. It is raised by changed() and restored as-is by copy, the codec and read.
	 */
	private long revision;

	public EditableMesh(UUID id, String name) {
		// These defaults match the codec's defaults for missing fields: resolution 8, thickness
		// 0.075, revision 0.
		this(id, name, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), MeshRenderSettings.DEFAULT, 8, 0.075F, 0L);
	}

	public static EditableMesh fromTemplate(UUID id, String name, List<Vec3> vertices, List<MeshEdge> edges, List<MeshFace> faces, MeshRenderSettings renderSettings, int collisionResolution, float collisionThickness) {
		// An empty id list makes normalizedVertexIds give every template vertex a fresh random id,
		// and the revision starts at 0.
		return new EditableMesh(id, name, vertices, List.of(), edges, faces, renderSettings, collisionResolution, collisionThickness, 0L);
	}

	private EditableMesh(UUID id, String name, List<Vec3> vertices, List<UUID> vertexIds, List<MeshEdge> edges, List<MeshFace> faces, MeshRenderSettings renderSettings, int collisionResolution, float collisionThickness, long revision) {
		this.id = id;
		this.name = name;
		this.vertices = new ArrayList<>(vertices);
		this.vertexIds = normalizedVertexIds(vertexIds, vertices.size());
		this.edges = new ArrayList<>(edges);
		this.faces = new ArrayList<>(faces);
		this.renderSettings = renderSettings.sanitized();
		// Example: a resolution of 40 becomes 32 and a thickness of 0.001 becomes 0.01.
		// setCollisionSettings uses the same ranges.
		this.collisionResolution = Math.clamp(collisionResolution, 2, 32);
		this.collisionThickness = Math.clamp(collisionThickness, 0.01F, 0.5F);
		this.revision = Math.max(0L, revision);
		// Must run after vertices is assigned, because faces and edges are checked against its
		// size.
		discardInvalidTopology();
	}

	private static EditableMesh decoded(
			String id,
			String name,
			int formatVersion,
			List<Vec3> vertices,
			List<String> vertexIds,
			List<MeshEdge> edges,
			List<MeshFace> faces,
			MeshRenderSettings renderSettings,
			List<Vec3> legacyCollisionPoints,
			List<MeshFace> legacyCollisionFaces,
			List<Vec3> ignoredCutoutPoints,
			List<MeshFace> ignoredCutoutFaces,
			int collisionResolution,
			float collisionThickness,
			long revision
	) {
		UUID uuid;
		try {
			uuid = UUID.fromString(id);
		} catch (IllegalArgumentException exception) {
			// An unparsable id does not fail the decode; the mesh gets a new random id instead.
			uuid = UUID.randomUUID();
		}
		List<MeshFace> migratedFaces = new ArrayList<>(faces.size());
		for (MeshFace face : faces) {
			// Version 2 data is kept unchanged. Older faces are rewritten with the mesh-wide
			// texture and with a collision flag taken from the legacy geometry.
			if (formatVersion < CURRENT_FORMAT) {
				// Older formats kept collision as separate geometry; mark faces that coincide with it.
				boolean collision = legacyCollisionMatches(face, vertices, legacyCollisionPoints, legacyCollisionFaces);
				migratedFaces.add(face.migrateLegacy(renderSettings.texture(), collision));
			} else {
				migratedFaces.add(face);
			}
		}
		// parseVertexIds yields null for bad strings, and the constructor then replaces those
		// nulls with fresh ids.
		return new EditableMesh(uuid, name, vertices, parseVertexIds(vertexIds), edges, migratedFaces, renderSettings, collisionResolution, collisionThickness, revision);
	}

	public UUID id() {
		return id;
	}

	public String name() {
		return name;
	}

	/**
	 * Returns the backing list itself, so edits made through it bypass the limits and the revision
	 * counter. The same holds for vertexIds, edges and faces.
	 */
	public List<Vec3> vertices() {
		return vertices;
	}

	public List<UUID> vertexIds() {
		return vertexIds;
	}

	public UUID vertexId(int index) {
		return vertexIds.get(index);
	}

	public List<MeshEdge> edges() {
		return edges;
	}

	public List<MeshFace> faces() {
		return faces;
	}

	public MeshRenderSettings renderSettings() {
		return renderSettings;
	}

	public int collisionResolution() {
		return collisionResolution;
	}

	public float collisionThickness() {
		return collisionThickness;
	}

	public long revision() {
		return revision;
	}

	public int addVertex(Vec3 position) {
		if (vertices.size() >= MAX_VERTICES) {
			// Returns -1 at the cap; callers must check for it before using the result as an
			// index.
			return -1;
		}

		int index = vertices.size();
		vertices.add(position);
		// The id is added together with the vertex so that index i in both lists keeps referring
		// to the same vertex.
		vertexIds.add(UUID.randomUUID());
		changed();
		return index;
	}

	public boolean addFace(int a, int b, int c) {
		return addPolygonFace(List.of(a, b, c));
	}

	public boolean addPolygonFace(List<Integer> polygon) {
		// Fewer than three corners, or a repeated index, is rejected. For example, [0, 1, 1] gives
		// a set of size 2 against a list of size 3.
		if (polygon.size() < 3 || new HashSet<>(polygon).size() != polygon.size()) {
			return false;
		}

		for (int vertex : polygon) {
			if (vertex < 0 || vertex >= vertices.size()) {
				return false;
			}
		}

		List<Vec3> points = polygon.stream().map(vertices::get).toList();
		List<MeshPolygonTriangulator.Triangle> triangles = MeshPolygonTriangulator.triangulate(points);
		List<FaceTextureMapping.UvPoint> uvs = FaceTextureMapping.fittedPolygon(points);
		// A polygon of n corners must triangulate into exactly n-2 triangles and get n UVs, or
		// nothing is added. Example: a quad needs 2 triangles and 4 UVs. The face cap is also
		// checked here, before any face is appended, so a rejected polygon leaves the mesh
		// untouched.
		if (triangles.size() != polygon.size() - 2 || uvs.size() != polygon.size() || faces.size() + triangles.size() > MAX_FACES) {
			return false;
		}

		// One group id for all of the polygon's triangles lets the later texture, render,
		// collision and removal calls treat the polygon as one face.
		UUID groupId = UUID.randomUUID();
		for (MeshPolygonTriangulator.Triangle triangle : triangles) {
			// Triangle corners are positions within the polygon list, not mesh indices. Example:
			// corner 2 of polygon [7, 4, 9, 3] is vertex 9, and it takes uvs.get(2).
			int a = polygon.get(triangle.a());
			int b = polygon.get(triangle.b());
			int c = polygon.get(triangle.c());
			FaceTextureMapping.UvPoint uvA = uvs.get(triangle.a());
			FaceTextureMapping.UvPoint uvB = uvs.get(triangle.b());
			FaceTextureMapping.UvPoint uvC = uvs.get(triangle.c());
			faces.add(new MeshFace(a, b, c, uvA.u(), uvA.v(), uvB.u(), uvB.v(), uvC.u(), uvC.v(), groupId, false, MeshRenderSettings.DEFAULT_TEXTURE, false, CollisionMaterialSettings.DEFAULT));
		}

		// Only the outline is recorded, as consecutive pairs with wrap-around. Example: [0, 1, 2,
		// 3] gives 0-1, 1-2, 2-3 and 3-0, and no diagonal from the triangulation.
		for (int i = 0; i < polygon.size(); i++) {
			addEdgeIfMissing(polygon.get(i), polygon.get((i + 1) % polygon.size()));
		}

		changed();
		return true;
	}

	public void moveVertex(int index, Vec3 position) {
		// An out-of-range index is silently ignored and does not raise the revision.
		if (index < 0 || index >= vertices.size()) {
			return;
		}

		vertices.set(index, position);
		changed();
	}

	public boolean removeVertex(int index) {
		if (index < 0 || index >= vertices.size()) {
			return false;
		}

		// vertices and vertexIds shrink at the same index so they stay parallel.
		vertices.remove(index);
		vertexIds.remove(index);
		// Faces and edges that use the removed vertex must be dropped before the remap step, so
		// the remap only sees entries that do not reference it.
		faces.removeIf(face -> face.contains(index));
		edges.removeIf(edge -> edge.contains(index));
		replaceFaces(faces, index);
		replaceEdges(edges, index);
		changed();
		return true;
	}

	public boolean removeFace(int index) {
		if (index < 0 || index >= faces.size()) {
			return false;
		}

		UUID group = faces.get(index).groupId();
		// Removes the whole polygon group, not just the chosen triangle.
		faces.removeIf(face -> face.groupId().equals(group));
		// An edge survives only if some remaining face contains both of its endpoints. Outline
		// edges shared with a neighbouring polygon are kept that way.
		edges.removeIf(edge -> faces.stream().noneMatch(face -> face.contains(edge.a()) && face.contains(edge.b())));
		changed();
		return true;
	}

	public boolean applyTextureToFace(int faceIndex, Identifier texture) {
		if (faceIndex < 0 || faceIndex >= faces.size()) {
			return false;
		}

		UUID group = faces.get(faceIndex).groupId();
		Identifier normalized = MeshRenderSettings.normalizeTexture(texture);
		boolean changed = false;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			// Unrendered faces are selected even when their texture already matches, so they are
			// still passed to withTexture.
			if (face.groupId().equals(group) && (!face.rendered() || !face.texture().equals(normalized))) {
				faces.set(i, face.withTexture(normalized));
				changed = true;
			}
		}

		if (changed) {
			changed();
		}
		return changed;
	}

	public int applyTextureToAll(Identifier texture) {
		Identifier normalized = MeshRenderSettings.normalizeTexture(texture);
		int changedFaces = 0;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			if (!face.rendered() || !face.texture().equals(normalized)) {
				faces.set(i, face.withTexture(normalized));
				changedFaces++;
			}
		}

		if (changedFaces > 0) {
			changed();
		}
		return changedFaces;
	}

	public boolean unrenderFace(int faceIndex) {
		if (faceIndex < 0 || faceIndex >= faces.size()) {
			return false;
		}

		UUID group = faces.get(faceIndex).groupId();
		boolean changed = false;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			// Only faces still rendered are changed; if the group is already hidden, the result is
			// false and the revision stays the same.
			if (face.groupId().equals(group) && face.rendered()) {
				faces.set(i, face.withRendered(false));
				changed = true;
			}
		}

		if (changed) {
			changed();
		}
		return changed;
	}

	public boolean applyCollisionToFace(int faceIndex) {
		if (faceIndex < 0 || faceIndex >= faces.size()) {
			return false;
		}

		UUID group = faces.get(faceIndex).groupId();
		boolean changed = false;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			// Faces that already collide are skipped, so repeat calls return false and leave the
			// revision alone.
			if (face.groupId().equals(group) && !face.collision()) {
				faces.set(i, face.withCollision(true));
				changed = true;
			}
		}

		if (changed) {
			changed();
		}
		return changed;
	}

	public boolean removeCollisionFromFace(int faceIndex) {
		if (faceIndex < 0 || faceIndex >= faces.size()) {
			return false;
		}

		UUID group = faces.get(faceIndex).groupId();
		boolean changed = false;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			if (face.groupId().equals(group) && face.collision()) {
				faces.set(i, face.withCollision(false));
				changed = true;
			}
		}

		if (changed) {
			changed();
		}
		return changed;
	}

	public int applyCollisionToAll() {
		int changedFaces = 0;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			if (!face.collision()) {
				faces.set(i, face.withCollision(true));
				changedFaces++;
			}
		}

		if (changedFaces > 0) {
			changed();
		}
		return changedFaces;
	}

	public CollisionMaterialSettings collisionMaterialForFace(int faceIndex) {
		// An out-of-range index gives the default material instead of throwing.
		return faceIndex < 0 || faceIndex >= faces.size() ? CollisionMaterialSettings.DEFAULT : faces.get(faceIndex).collisionMaterial();
	}

	public boolean hasFaceGroup(UUID groupId) {
		return faces.stream().anyMatch(face -> face.groupId().equals(groupId));
	}

	/**
	 * An unknown group id changes nothing and returns false. Use hasFaceGroup to tell that apart
	 * from a group that already has these settings.
	 */
	public boolean applyCollisionMaterialToGroup(UUID groupId, CollisionMaterialSettings settings) {
		// Sanitizing before the comparison keeps equal-after-sanitizing settings from counting as
		// a change.
		CollisionMaterialSettings sanitized = settings.sanitized();
		boolean changed = false;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			if (face.groupId().equals(groupId) && !face.collisionMaterial().equals(sanitized)) {
				faces.set(i, face.withCollisionMaterial(sanitized));
				changed = true;
			}
		}
		if (changed) {
			changed();
		}
		return changed;
	}

	public int applyCollisionMaterialToAll(CollisionMaterialSettings settings) {
		CollisionMaterialSettings sanitized = settings.sanitized();
		int changedFaces = 0;
		for (int i = 0; i < faces.size(); i++) {
			MeshFace face = faces.get(i);
			if (!face.collisionMaterial().equals(sanitized)) {
				faces.set(i, face.withCollisionMaterial(sanitized));
				changedFaces++;
			}
		}
		if (changedFaces > 0) {
			changed();
		}
		return changedFaces;
	}

	public void setRenderSettings(MeshRenderSettings settings) {
		renderSettings = settings.sanitized();
		changed();
	}

	public void setCollisionSettings(int resolution, float thickness) {
		collisionResolution = Math.clamp(resolution, 2, 32);
		collisionThickness = Math.clamp(thickness, 0.01F, 0.5F);
		changed();
	}

	public AABB bounds() {
		// An empty mesh gives a zero-size box at the origin, without the margin.
		if (vertices.isEmpty()) {
			return new AABB(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
		}

		Vec3 first = vertices.getFirst();
		double minX = first.x;
		double minY = first.y;
		double minZ = first.z;
		double maxX = minX;
		double maxY = minY;
		double maxZ = minZ;
		for (Vec3 point : vertices) {
			minX = Math.min(minX, point.x);
			minY = Math.min(minY, point.y);
			minZ = Math.min(minZ, point.z);
			maxX = Math.max(maxX, point.x);
			maxY = Math.max(maxY, point.y);
			maxZ = Math.max(maxZ, point.z);
		}

		// Every side gets a 0.25 margin. Example: a single vertex at (1, 2, 3) gives a box from
		// (0.75, 1.75, 2.75) to (1.25, 2.25, 3.25).
		return new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.25D);
	}

	public EditableMesh copy() {
		// The constructor copies each list into a new ArrayList, so the copy's lists are
		// independent while the element objects are shared. The id and revision are kept.
		return new EditableMesh(id, name, vertices, vertexIds, edges, faces, renderSettings, collisionResolution, collisionThickness, revision);
	}

	/**
	 * The field order here is the wire format; read must consume exactly the same sequence. The
	 * name is limited to 128 characters.
	 */
	public void write(FriendlyByteBuf buffer) {
		buffer.writeUUID(id);
		buffer.writeUtf(name, 128);
		writePoints(buffer, vertices);
		buffer.writeVarInt(vertexIds.size());
		vertexIds.forEach(buffer::writeUUID);
		buffer.writeVarInt(edges.size());
		for (MeshEdge edge : edges) {
			buffer.writeVarInt(edge.a());
			buffer.writeVarInt(edge.b());
		}
		writeFaces(buffer, faces);
		buffer.writeInt(renderSettings.color());
		buffer.writeFloat(renderSettings.alpha());
		buffer.writeIdentifier(renderSettings.texture());
		buffer.writeFloat(renderSettings.textureScale());
		buffer.writeFloat(renderSettings.textureOffsetU());
		buffer.writeFloat(renderSettings.textureOffsetV());
		buffer.writeBoolean(renderSettings.doubleSided());
		buffer.writeBoolean(renderSettings.fullBright());
		buffer.writeVarInt(collisionResolution);
		buffer.writeFloat(collisionThickness);
		buffer.writeLong(revision);
	}

	public static EditableMesh read(FriendlyByteBuf buffer) {
		UUID id = buffer.readUUID();
		String name = buffer.readUtf(128);
		List<Vec3> vertices = readPoints(buffer);
		// Counts are capped so that a large count from the buffer cannot force a huge allocation.
		// The edge cap is MAX_FACES * 3 = 98,304.
		int vertexIdCount = Math.min(buffer.readVarInt(), MAX_VERTICES);
		List<UUID> vertexIds = new ArrayList<>(vertexIdCount);
		for (int i = 0; i < vertexIdCount; i++) {
			vertexIds.add(buffer.readUUID());
		}
		int edgeCount = Math.min(buffer.readVarInt(), MAX_FACES * 3);
		List<MeshEdge> edges = new ArrayList<>(edgeCount);
		for (int i = 0; i < edgeCount; i++) {
			edges.add(new MeshEdge(buffer.readVarInt(), buffer.readVarInt()));
		}
		List<MeshFace> faces = readFaces(buffer);
		// Java evaluates arguments left to right, so these reads happen in the same order that
		// write emits the render fields.
		MeshRenderSettings render = new MeshRenderSettings(buffer.readInt(), buffer.readFloat(), buffer.readIdentifier(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(), buffer.readBoolean());
		// The trailing resolution, thickness and revision are also read in argument order. The
		// constructor then sanitizes and clamps them and drops invalid faces and edges.
		return new EditableMesh(id, name, vertices, vertexIds, edges, faces, render, buffer.readVarInt(), buffer.readFloat(), buffer.readLong());
	}

	private void changed() {
		// Every mutating method calls this only after its change succeeds, so the revision counts
		// real edits.
		revision++;
	}

	private void addEdgeIfMissing(int a, int b) {
		// Edges are undirected: (2, 5) and (5, 2) count as the same edge.
		if (edges.stream().noneMatch(edge -> edge.a() == a && edge.b() == b || edge.a() == b && edge.b() == a)) {
			edges.add(new MeshEdge(a, b));
		}
	}

	private void discardInvalidTopology() {
		faces.removeIf(face -> !face.isValidFor(vertices.size()));
		// Drops edges with an out-of-range endpoint or with both ends on the same vertex.
		edges.removeIf(edge -> edge.a() < 0 || edge.b() < 0 || edge.a() >= vertices.size() || edge.b() >= vertices.size() || edge.a() == edge.b());
	}

	/**
	 * Produces exactly size ids. Missing, null or duplicate entries are replaced with random ids
	 * that are not yet used. Example: [A, A, null] with size 4 gives [A, r1, r2, r3].
	 */
	private static List<UUID> normalizedVertexIds(List<UUID> ids, int size) {
		List<UUID> result = new ArrayList<>(size);
		Set<UUID> used = new HashSet<>();
		for (int i = 0; i < size; i++) {
			UUID candidate = i < ids.size() ? ids.get(i) : null;
			if (candidate == null || !used.add(candidate)) {
				// The loop retries if a random id collides with one already taken.
				do {
					candidate = UUID.randomUUID();
				} while (!used.add(candidate));
			}
			result.add(candidate);
		}
		return result;
	}

	/**
	 * Keeps one entry per input string, using null for bad ones, so positions still line up with
	 * the vertex list.
	 */
	private static List<UUID> parseVertexIds(List<String> values) {
		List<UUID> result = new ArrayList<>(values.size());
		for (String value : values) {
			try {
				result.add(UUID.fromString(value));
			} catch (IllegalArgumentException exception) {
				result.add(null);
			}
		}
		return result;
	}

	/**
	 * A visual face counts as collision if some valid legacy collision triangle has corners at its
	 * positions. Positions are compared, not indices, because the two lists were indexed
	 * separately.
	 */
	private static boolean legacyCollisionMatches(MeshFace visual, List<Vec3> vertices, List<Vec3> collisionPoints, List<MeshFace> collisionFaces) {
		if (!visual.isValidFor(vertices.size())) {
			return false;
		}
		Vec3 a = vertices.get(visual.a());
		Vec3 b = vertices.get(visual.b());
		Vec3 c = vertices.get(visual.c());
		for (MeshFace collision : collisionFaces) {
			if (!collision.isValidFor(collisionPoints.size())) {
				continue;
			}
			Vec3 x = collisionPoints.get(collision.a());
			Vec3 y = collisionPoints.get(collision.b());
			Vec3 z = collisionPoints.get(collision.c());
			if (samePointSet(a, b, c, x, y, z)) {
				return true;
			}
		}
		return false;
	}

	private static boolean samePointSet(Vec3 a, Vec3 b, Vec3 c, Vec3 x, Vec3 y, Vec3 z) {
		// Order is ignored: each corner of the visual face only has to lie on some corner of the
		// collision triangle.
		return containsPoint(a, x, y, z) && containsPoint(b, x, y, z) && containsPoint(c, x, y, z);
	}

	private static boolean containsPoint(Vec3 point, Vec3 a, Vec3 b, Vec3 c) {
		// A squared distance below 1e-12 means the points are within 1e-6 of each other.
		return point.distanceToSqr(a) < 1.0E-12D || point.distanceToSqr(b) < 1.0E-12D || point.distanceToSqr(c) < 1.0E-12D;
	}

	private static void replaceFaces(List<MeshFace> target, int removed) {
		// The result is collected before the clear, because it is built from the target list
		// itself.
		List<MeshFace> remapped = target.stream().map(face -> face.remapAfterRemoval(removed)).toList();
		target.clear();
		target.addAll(remapped);
	}

	private static void replaceEdges(List<MeshEdge> target, int removed) {
		List<MeshEdge> remapped = target.stream().map(edge -> edge.remapAfterRemoval(removed)).toList();
		target.clear();
		target.addAll(remapped);
	}

	/**
	 * Positions are written as full doubles, so they round-trip exactly through read.
	 */
	private static void writePoints(FriendlyByteBuf buffer, List<Vec3> points) {
		buffer.writeVarInt(points.size());
		for (Vec3 point : points) {
			buffer.writeDouble(point.x);
			buffer.writeDouble(point.y);
			buffer.writeDouble(point.z);
		}
	}

	private static List<Vec3> readPoints(FriendlyByteBuf buffer) {
		int count = Math.min(buffer.readVarInt(), MAX_VERTICES);
		List<Vec3> points = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			points.add(new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
		}
		return points;
	}

	private static void writeFaces(FriendlyByteBuf buffer, List<MeshFace> faces) {
		buffer.writeVarInt(faces.size());
		for (MeshFace face : faces) {
			buffer.writeVarInt(face.a());
			buffer.writeVarInt(face.b());
			buffer.writeVarInt(face.c());
			buffer.writeFloat(face.uA());
			buffer.writeFloat(face.vA());
			buffer.writeFloat(face.uB());
			buffer.writeFloat(face.vB());
			buffer.writeFloat(face.uC());
			buffer.writeFloat(face.vC());
			buffer.writeUUID(face.groupId());
			buffer.writeBoolean(face.rendered());
			buffer.writeIdentifier(face.texture());
			buffer.writeBoolean(face.collision());
			buffer.writeBoolean(face.collisionMaterial().slipperySlope());
			buffer.writeBoolean(face.collisionMaterial().iceMode());
			buffer.writeFloat(face.collisionMaterial().slipperiness());
		}
	}

	private static List<MeshFace> readFaces(FriendlyByteBuf buffer) {
		// Faces are capped at MAX_FACES when reading, as in readPoints.
		int count = Math.min(buffer.readVarInt(), MAX_FACES);
		List<MeshFace> faces = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Arguments are read left to right in writeFaces order. The collision material is
			// sanitized here because the constructor does not sanitize faces.
			faces.add(new MeshFace(buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(), buffer.readUUID(), buffer.readBoolean(), buffer.readIdentifier(), buffer.readBoolean(), new CollisionMaterialSettings(buffer.readBoolean(), buffer.readBoolean(), buffer.readFloat()).sanitized()));
		}
		return faces;
	}
}
