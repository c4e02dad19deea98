/*
 * Contract for streaming motor values to hosts: connect and disconnect return a boolean, stream
 * sends dots or raw bytes for a position, and auto-start, candidate refresh and host listing
 * manage the peers.
 */
package com.evribex.bhapticsmanger;

import com.evribex.commons.model.DotPoint;
import com.evribex.commons.model.PositionType;
import com.evribex.service.StreamHost;

import java.util.Collection;
import java.util.List;

public interface HapticStreamer {
    void setCallback(HapticStreamerCallback callback);

    boolean connect(String host);

    boolean disconnect(String host);

    void stream(PositionType type, List<DotPoint> points);

    void stream(PositionType type, byte[] values);

    void setAutoStart(boolean isAutoStart);

    boolean getAutoStart();

    void dispose();

    void refreshCandidateIps();

    boolean canStream();

    Collection<StreamHost> getHosts();
}
