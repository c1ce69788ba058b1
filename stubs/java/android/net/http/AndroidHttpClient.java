// Stand-in for android.net.http.AndroidHttpClient (gone from the SDK), handing on to Apache
// httpclient 4.5. Plain http only: the sandbox's old org.apache.http classes break the SSL factory.
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class AndroidHttpClient {

	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory>create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
		// Unlike Android's class, this sets no 60-second timeouts, and redirects are followed.
		return new AndroidHttpClient(HttpClients.custom().setConnectionManager(manager).setUserAgent(userAgent).build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
			// nothing left to release
		}
	}
}
