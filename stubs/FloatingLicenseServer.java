/*
 * Stand-in for the vendor's floating license server, for trying the floating license client on
 * this machine. It speaks FloatingLicenseClient's protocol and always refuses: every answer
 * carries the request's req_id and no license, so the client runs unlicensed.
 *
 * Start: java stubs/FloatingLicenseServer.java [port]   (default 48999)
 */

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FloatingLicenseServer {

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 48999;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("Floating license server stand-in on port " + port + ", refusing every request");
			for (;;) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
					// Fields: command, req_id, licensee, license key, product moniker, product
					// version, runtime instance id, client address.
					String[] f = new String(Base64.getDecoder().decode(in.readLine().trim()), StandardCharsets.UTF_8).split("\n");
					System.out.println(f[0] + ": licensee " + f[2] + ", product " + f[4] + " " + f[5] + ", instance " + f[6]);
					String answer = "req_id = " + f[1] + "\n";
					out.println(Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
				} catch (Exception e) {
					System.out.println("Bad request: " + e);
				}
			}
		}
	}
}
