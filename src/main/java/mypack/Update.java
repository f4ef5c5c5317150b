/*
 * Shows a small loading dialog, then asks an update server for a newer build. Host and port come
 * from assets/server.txt, and the local OS name and version go out as a FileObject. One FileObject
 * is read back through a stream that accepts only FileObject, primitive codes and top-level
 * java.lang classes. When the reply carries data, it overwrites chatterBox.jar and
 * assets/version.txt, and the process then exits.
 */
package mypack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class Update extends JDialog 
{
	private static final long serialVersionUID = 1L;

	public Update()
	{
		JLabel lblUpdate = new JLabel();
		
		lblUpdate.setBounds(30, 35, 150, 20);
		ImageIcon loaderIcon = new ImageIcon("resource/loaderupdate.GIF");
		lblUpdate.setIcon(loaderIcon);
		add(lblUpdate);
		
		setBounds(0, 0, 180, 100);
		setLayout(null);
		setResizable(false);
		setVisible(true);
		setLocationRelativeTo(null);
		
		// The blocking network check runs after setVisible so the dialog is shown meanwhile; it
		// always ends in System.exit, so the constructor never returns.
		checkUpdate();
	}
	
	private void checkUpdate()
	{
		try
		{
			FileInputStream fin = new FileInputStream("assets/server.txt");
			byte[] buffer = new byte[fin.available()];
			fin.read(buffer);
			fin.close();
			String str = new String(buffer).trim();
		
			// Expects "host,port", e.g. "host,5000" gives server "host" and port 5000; with no
			// comma indexOf returns -1, substring throws and the catch exits with 2.
			String server = str.substring(0,str.indexOf(","));
			int port = Integer.parseInt(str.substring(str.indexOf(",")+1));
			System.out.println(server);
			System.out.println(port);
			Socket skt = new Socket(server,port);
			ObjectOutputStream objOutStream = new ObjectOutputStream(skt.getOutputStream());
			ObjectInputStream objInStream = new ObjectInputStream(skt.getInputStream())
			{
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				{
					if(!isExpectedClass(desc.getName()))
					{
						throw new InvalidClassException(desc.getName(), "Unexpected class in update response");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
				{
					// Any dynamic proxy class in the reply is refused outright.
					throw new InvalidClassException("Unexpected proxy class in update response");
				}
			};
			
			// Without a local version file nothing is sent and the program simply exits with 1.
			if(new File("assets/version.txt").exists())
			{
			
				InputStream fStream = new FileInputStream(new File("assets/version.txt"));
				buffer = new byte[fStream.available()];
				fStream.read(buffer);
				fStream.close();
				
				String version = new String(buffer);
				String os = System.getProperty("os.name");//it will return wheather the os is window,linux,mac etc
				
				FileObject fo = new FileObject(os, version, null, "");//it create a fo obj that is sent to the server
				objOutStream.writeObject(fo);
				
				Object readFileObject = objInStream.readObject();
				if(readFileObject instanceof FileObject)
				{
					FileObject obj = (FileObject) readFileObject;//it cast an object into a FileObj(Datatype=>FileObject) name is obj
					System.out.println(obj);
					
					// Null data is the server's sign that no newer build exists.
					if(obj.getData() != null)
					{
						FileOutputStream oStream = new FileOutputStream(new File("chatterBox.jar"));
						oStream.write(obj.getData());
						oStream.close();
						// The version is written only after the jar, so a failed jar write keeps
						// the old version recorded.
						FileOutputStream outStream = new FileOutputStream(new File("assets/version.txt"));
						outStream.write(obj.getVersion().getBytes());
						outStream.close();	
					}
					else
					{
						System.out.println("Already have updated version");
					}
				}
			}
			skt.close();
			System.exit(1);
		}
		catch(Exception e)
		{
			System.out.println("Update failed: " + e);
			System.exit(2);
		}
	}
	
	
	
	
	/**
	 * Strips array brackets first: "[B" leaves "B", a single-letter primitive code, and
	 * "[Ljava.lang.String;" leaves "java.lang.String"; "java.lang.reflect.Method" fails because
	 * another dot follows the prefix.
	 */
	private static boolean isExpectedClass(String name)
	{
		String n = name;
		while(n.startsWith("["))
		{
			n = n.substring(1);
		}
		if(n.length() == 1)
		{
			return true;
		}
		if(n.startsWith("L") && n.endsWith(";"))
		{
			n = n.substring(1, n.length() - 1);
		}
		if(n.equals(FileObject.class.getName()))
		{
			return true;
		}
		return n.startsWith("java.lang.") && n.indexOf('.', "java.lang.".length()) < 0;
	}
	
	public static void main(String[] args) 
	{
		new Update();
	}
}
