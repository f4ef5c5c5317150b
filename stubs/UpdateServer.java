// Stand-in for the update server that mypack.Update asks; the real one is not part of this project.
// Start: java -cp target/classes stubs/UpdateServer.java PORT VERSION JARFILE (PORT 0 picks a free one)
package mypack;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UpdateServer
{
	public static void main(String[] args) throws Exception
	{
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Update server on port " + server.getLocalPort());
		while(true)
		{
			try(Socket skt = server.accept())
			{
				ObjectOutputStream out = new ObjectOutputStream(skt.getOutputStream());
				ObjectInputStream in = new ObjectInputStream(skt.getInputStream());
				FileObject request = (FileObject) in.readObject();
				byte[] data = args[1].equals(request.getVersion()) ? null : Files.readAllBytes(Paths.get(args[2]));
				out.writeObject(new FileObject(null, args[1], data, ""));
				out.flush();
			}
			catch(Exception e)
			{
				System.out.println(e);
			}
		}
	}
}
