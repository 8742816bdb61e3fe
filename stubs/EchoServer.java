// The relay destination's stand-in: a TCP echo server that tools/testnet.sh runs on the test host
// in the network namespace (java stubs/EchoServer.java PORT). Each connection gets back what it sends.
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class EchoServer {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("listening on " + server.getLocalPort());
            while (true) {
                Socket s = server.accept();
                new Thread(() -> {
                    try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                        byte[] buf = new byte[16384];
                        for (int n; (n = in.read(buf)) > 0; ) { out.write(buf, 0, n); out.flush(); }
                    } catch (Exception ignored) {
                    }
                }).start();
            }
        }
    }
}
