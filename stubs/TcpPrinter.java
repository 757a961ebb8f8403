// Stand-in for a thermal printer on TCP (a device that can't be had here), not a real printer.
// Start it with `java stubs/TcpPrinter.java PORT [DIR]` and print to the endpoint "TCP:127.0.0.1:PORT".
// It listens on this machine; each connection's bytes are one print job, kept as DIR/job-N.bin
// (DIR defaults to printer-jobs), and the job's text, without its ESC/POS commands, goes to the output.
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class TcpPrinter {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = new File(args.length > 1 ? args[1] : "printer-jobs").getAbsoluteFile();
        dir.mkdirs();
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("TcpPrinter on 127.0.0.1:" + port + ", jobs in " + dir);
            for (int job = 1; ; job++) {
                byte[] bytes;
                try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
                    bytes = in.readAllBytes();
                }
                File file = new File(dir, "job-" + job + ".bin");
                Files.write(file.toPath(), bytes);
                System.out.println("== job " + job + " (" + bytes.length + " bytes, " + file.getName() + ")");
                System.out.println(text(bytes));
                System.out.flush();
            }
        }
    }

    /** The printable text: ESC @ takes 2 bytes, the other ESC and GS commands the app sends take 3. */
    static String text(byte[] bytes) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0x1B) {
                i += i + 1 < bytes.length && bytes[i + 1] == '@' ? 1 : 2;
            } else if (bytes[i] == 0x1D) {
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), Charset.forName("CP437"));
    }
}
