import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.synezo.usernoteclient.UsernoteClient;
import com.synezo.usernoteclient.UsernoteResult;

/**
 * Signs in to a Usernote server, publishes a prototype file to a new project, publishes it for test and lists the
 * projects, printing each result.
 *
 * Usage: PublishExample ROOT_URL USER PASSWORD FILE.vp PROJECT_NAME
 */
public class PublishExample {

	public static void main(String[] args) {
		UsernoteClient.initialize(args[0], "PublishExample/1.0");
		UsernoteClient client = UsernoteClient.getInstance();

		print("Sign in", client.doForceSignIn(args[1], args[2], null));

		UsernoteResult published = client.doPublishPrototype(new File(args[3]), "Published by the example", "1", null, args[4], "example");
		print("Publish to a new project", published);
		Matcher prototypeId = Pattern.compile("\"prototypeId\":(\\d+)").matcher(String.valueOf(published.getResponse()));
		if (prototypeId.find()) {
			print("Publish for test", client.doPublishForTest("1", prototypeId.group(1), "example"));
		}

		print("Projects", client.getProjectList());
	}

	private static void print(String call, UsernoteResult result) {
		System.out.println(call + ": status " + result.getStatus());
		if (result.getResponse() != null) {
			System.out.println("  response: " + result.getResponse());
		}
		if (result.getBeanData() != null) {
			System.out.println("  web page: " + result.getBeanData());
		}
	}

}
