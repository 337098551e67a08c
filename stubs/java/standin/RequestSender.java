// Stand-in for the director (the maker's host program that sends requests to the transporter): sends one Request,
// written in protobuf text format in a file, to the service and prints every Status it receives in text format.
package standin;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.TextFormat;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

/**
 * Usage: {@code RequestSender <request.txt> [port]} (port 9448 by default). Exits 0 only when the last status is COMPLETED.
 */
public class RequestSender {

    public static void main(String[] args) throws Exception {
        Request.Builder request = Request.newBuilder();
        TextFormat.merge(Files.readString(Path.of(args[0])), request);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9448;
        Status last;
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            OutputStream out = socket.getOutputStream();
            out.write(ProtobufUtils.encodeToByteArray(request.build()));
            out.flush();
            do {
                last = ProtobufUtils.decodeToProtobufStatus(ProtobufUtils.readProtobufDataFromInputStream(
                    socket.getInputStream(), new DataChannelAvailabilityChecker() {
                    }));
                // the block is binary (serialized job details or file data): only its size is shown
                System.out.print(TextFormat.printer().printToString(last.toBuilder().clearBlock().build()));
                System.out.println(last.hasBlock() ? "block: " + last.getBlock().size() + " bytes" : "");
                System.out.println("---");
            } while (EnumSet.of(Status.State.ACCEPTED, Status.State.IN_PROGRESS).contains(last.getState()));
        }
        System.exit(last.getState() == Status.State.COMPLETED ? 0 : 1);
    }
}
