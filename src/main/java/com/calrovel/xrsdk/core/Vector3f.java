package com.calrovel.xrsdk.core;

/**
 * A point or size in metres: x across, y up, z along.
 */
public class Vector3f {
	public float x;
	public float y;
	public float z;

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
