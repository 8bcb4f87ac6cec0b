/*
 * Finds the vertices and face groups of a mesh that lie inside an axis-aligned box. Bounds.between
 * builds the box from two corners in any order, contains tests a point with a small tolerance, and
 * the static queries scan the mesh's vertex and face lists.
 */
package com.fenveza.nmesh.editor;

import com.fenveza.nmesh.mesh.EditableMesh;
import com.fenveza.nmesh.mesh.MeshFace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class MeshAreaSelection {
	/**
	 * Widens every side so points lying on a box face still count despite floating-point error.
	 */
	private static final double EPSILON = 1.0E-7;

	private MeshAreaSelection() {
	}

	public static List<Integer> verticesInside(EditableMesh mesh, Bounds bounds) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < mesh.vertices().size(); i++) {
			if (bounds.contains(mesh.vertices().get(i))) {
				result.add(i);
			}
		}
		return List.copyOf(result);
	}

	public static List<UUID> faceGroupsInside(EditableMesh mesh, Bounds bounds) {
		// A group is enclosed only if every one of its faces is valid and fully inside the bounds.
		Map<UUID, Boolean> enclosed = new LinkedHashMap<>();
		for (MeshFace face : mesh.faces()) {
			// An invalid face counts as outside, and short-circuiting skips its vertex lookups.
			boolean inside = face.isValidFor(mesh.vertices().size())
					&& bounds.contains(mesh.vertices().get(face.a()))
					&& bounds.contains(mesh.vertices().get(face.b()))
					&& bounds.contains(mesh.vertices().get(face.c()));
			// ANDing the flags lets one outside face exclude its whole group; groups keep
			// first-seen order.
			enclosed.merge(face.groupId(), inside, (previous, current) -> previous && current);
		}
		return enclosed.entrySet().stream()
				.filter(Map.Entry::getValue)
				.map(Map.Entry::getKey)
				.toList();
	}

	public static int firstFaceInGroup(EditableMesh mesh, UUID group) {
		for (int i = 0; i < mesh.faces().size(); i++) {
			if (mesh.faces().get(i).groupId().equals(group)) {
				return i;
			}
		}
		// No face has this group id.
		return -1;
	}

	public record Bounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		/**
		 * Example: corners (2,0,5) and (1,3,4) give min (1,0,4) and max (2,3,5).
		 */
		public static Bounds between(Vec3 first, Vec3 second) {
			return new Bounds(
					Math.min(first.x, second.x),
					Math.min(first.y, second.y),
					Math.min(first.z, second.z),
					Math.max(first.x, second.x),
					Math.max(first.y, second.y),
					Math.max(first.z, second.z)
			);
		}

		public boolean contains(Vec3 point) {
			return point.x >= minX - EPSILON
					&& point.x <= maxX + EPSILON
					&& point.y >= minY - EPSILON
					&& point.y <= maxY + EPSILON
					&& point.z >= minZ - EPSILON
					&& point.z <= maxZ + EPSILON;
		}
	}
}
