/*
 * Holds one boundary test's closest point, normal, distance and trigger flag.
 */
package com.calrovel.xrsdk.core;

class BoundaryTestResult
{
    Vector3f ClosestPoint;
    Vector3f ClosestPointNormal;
    float ClosestDistance;
    boolean IsTriggering;
}
