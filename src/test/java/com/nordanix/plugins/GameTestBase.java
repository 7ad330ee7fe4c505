package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;

import com.nordanix.plugins.example.UnityHostExample;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Runs each test as the game: the test's thread is the game's, Android's main looper has its own.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public abstract class GameTestBase {
	protected final UnityHostExample host = new UnityHostExample();

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	private final PrintStream systemOut = System.out;
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();

	@Before
	public void startGame() throws Exception {
		System.setOut(new PrintStream(output, true) {
			@Override
			public void write(byte[] buf, int off, int len) {
				super.write(buf, off, len);
				systemOut.write(buf, off, len);
			}
		});
		storeData();
		host.startGame();
	}

	@After
	public void restoreOutput() {
		System.setOut(systemOut);
	}

	/**
	 * What the run printed so far: the log, and the messages to Unity.
	 */
	protected String output() {
		return output.toString();
	}

	/**
	 * Names the stand-ins' data for this run.
	 */
	protected void storeData(String... lines) throws Exception {
		File file = folder.newFile();
		Files.write(file.toPath(), Arrays.asList(lines));
		System.setProperty("stubs.data", file.getPath());
	}

	/**
	 * The arguments of each answer with this name, in order.
	 */
	protected List<Object[]> answers(String name) {
		List<Object[]> ret = new ArrayList<>();
		synchronized (host.answers) {
			for (Object[] answer : host.answers) {
				if (answer[0].equals(name)) {
					ret.add(Arrays.copyOfRange(answer, 1, answer.length));
				}
			}
		}
		return ret;
	}

	/**
	 * The answers' names, in order.
	 */
	protected List<Object> answerNames() {
		List<Object> ret = new ArrayList<>();
		synchronized (host.answers) {
			for (Object[] answer : host.answers) {
				ret.add(answer[0]);
			}
		}
		return ret;
	}

	/**
	 * The arguments of the only answer given, which must have this name.
	 */
	protected Object[] onlyAnswer(String name) {
		assertEquals(Arrays.asList(name), answerNames());
		return answers(name).get(0);
	}
}
