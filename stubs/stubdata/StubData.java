package stubdata;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * For the stand-ins under stubs/ only: the data that a run names for them (the stores' catalogs,
 * the signed-in users), a properties file given by the system property "stubs.data".
 */
public class StubData {
	public static Properties load() {
		Properties properties = new Properties();
		String path = System.getProperty("stubs.data");
		if (path != null) {
			try (Reader reader = new FileReader(path)) {
				properties.load(reader);
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read stubs.data " + path, e);
			}
		}
		return properties;
	}
}
