package com.company.product.util.nbr.controller.remote.protocol;

import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Framing of protobuf messages on a socket, the same in both directions: the length of the message as 4 bytes
 * big-endian, then the message.
 */
public final class ProtobufUtils {

    private static final int LENGTH_BYTES = Integer.BYTES;

    private ProtobufUtils() {
    }

    /**
     * @return the frame of the message.
     */
    public static byte[] encodeToByteArray(MessageLite message) {
        byte[] body = message.toByteArray();
        // ByteBuffer writes big-endian by default. A 5-byte body gives a 9-byte frame that starts
        // 00 00 00 05.
        return ByteBuffer.allocate(LENGTH_BYTES + body.length)
                .putInt(body.length)
                .put(body)
                .array();
    }

    /**
     * Reads one frame.
     *
     * @return the message bytes of the frame;
     * @throws java.io.EOFException at the end of the stream.
     */
    public static byte[] readProtobufDataFromInputStream(InputStream inputStream,
            DataChannelAvailabilityChecker checker) throws IOException {
        DataInputStream in = new DataInputStream(inputStream);
        // If the stream ends before 4 bytes arrive, this throws EOFException, which readers take
        // as a closed connection.
        int length = in.readInt();
        // A negative length is a plain IOException, not EOFException, so readers can tell it apart
        // from an orderly end of the stream.
        if (length < 0) {
            throw new IOException("Wrong frame length: " + length);
        }
        // the body grows with the bytes received, not with the length of a broken header
        byte[] body = in.readNBytes(length);
        // A stream that ends inside the body also ends with EOFException. A zero length returns an
        // empty array.
        if (body.length < length) {
            throw new EOFException();
        }
        return body;
    }

    public static PrimaryProtocol.Status decodeToProtobufStatus(byte[] data) throws InvalidProtocolBufferException {
        return PrimaryProtocol.Status.parseFrom(data);
    }

    public static PrimaryProtocol.Request decodeToProtobufRequest(byte[] data) throws InvalidProtocolBufferException {
        return PrimaryProtocol.Request.parseFrom(data);
    }

    /**
     * @return status of the request in the state.
     */
    public static PrimaryProtocol.Status prepareStatus(PrimaryProtocol.Request request,
            PrimaryProtocol.Status.State state) {
        // Only the request id and the state are set.
        return PrimaryProtocol.Status.newBuilder()
                .setId(request.getId())
                .setState(state)
                .build();
    }
}
