package com.nordanix.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.PropertiesReader;
import com.nordanix.plugins.ainapppurchase._amiscutils.AndroidUtils;
import com.nordanix.plugins.ainapppurchase.amazon.AmazonIAP;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoIAP;
import com.nordanix.plugins.ainapppurchase.fortumo.FortumoItemInfo;
import com.nordanix.plugins.ainapppurchase.tstore.TStoreIAP;
import com.nordanix.plugins.asocial.amazon.AmazonGameCircleGlu;
import com.unity3d.player.UnityPlayer;

import java.io.FileReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part, and no more, so that each job of the plug-in can be started on
 * input of one's own (see README):
 * <pre>mvn -q test -Dtest=UnityHostExample -Dcalls=example/calls.txt -Dgame=example/game.properties -Dstubs.data=example/stores.properties</pre>
 * Android's main looper runs on its own thread; this one is the game's thread. Each line of the
 * calls file is "gamecircle" with an AmazonGameCircleGlu call, or a store (amazon, fortumo, tstore)
 * with an AInAppPurchase call, then the arguments: "-" is an empty string, a list is comma-separated.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
public class UnityHostExample {
	/**
	 * The game's activity: hands each result on to the stores, as a game's activity does.
	 */
	public static class GameActivity extends Activity {
		public final List<AInAppPurchase> stores = new ArrayList<>();

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			for (AInAppPurchase store : stores) {
				store.onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Each callback of the stores, as its name followed by its arguments, in order.
	 */
	public final List<Object[]> answers = Collections.synchronizedList(new ArrayList<Object[]>());
	public final Properties buildProperties = new Properties();
	public GameActivity activity;
	public AInAppPurchasePlatformEnvironment environment;
	public AInAppPurchaseCallbacks callbacks;

	private final Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Throwable.class,
			(JsonSerializer<Throwable>) (t, type, context) -> new JsonPrimitive(t.toString())).create();

	/**
	 * Starts the game's activity, makes it Unity's current activity, and makes the environment and
	 * callbacks that the game hands to a store.
	 */
	public void startGame() throws Exception {
		ShadowLog.stream = System.out;
		activity = AndroidUtils.runOnUIThreadBlocking(() -> Robolectric.buildActivity(GameActivity.class).setup().get());
		UnityPlayer.currentActivity = activity;
		final PropertiesReader reader = buildProperties::getProperty;
		environment = new AInAppPurchasePlatformEnvironment() {
			@Override
			public Activity getCurrentActivity() {
				return activity;
			}

			@Override
			public PropertiesReader getBuildProperties() {
				return reader;
			}
		};
		callbacks = (AInAppPurchaseCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AInAppPurchaseCallbacks.class}, (proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return method.invoke(this, args);
					}
					System.out.println("Callback " + method.getName() + gson.toJson(args == null ? new Object[0] : args));
					List<Object> answer = new ArrayList<>();
					answer.add(method.getName());
					if (args != null) {
						answer.addAll(Arrays.asList(args));
					}
					answers.add(answer.toArray());
					return null;
				});
	}

	/**
	 * Waits until the last call's answers have come. An activity that the call started for a result
	 * is opened, as Android would, and its result handed to the game's activity.
	 */
	public void settle() throws Exception {
		int seen;
		do {
			seen = answers.size();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
			if (started != null) {
				Class<? extends Activity> screenClass = Class.forName(started.intent.getComponent().getClassName())
						.asSubclass(Activity.class);
				Activity screen = AndroidUtils.runOnUIThreadBlocking(
						() -> Robolectric.buildActivity(screenClass, started.intent).setup().get());
				ShadowActivity shadow = shadowOf(screen);
				AndroidUtils.runOnUIThreadBlocking(() -> activity.onActivityResult(started.requestCode,
						shadow.getResultCode(), shadow.getResultIntent()));
			}
			Thread.sleep(300);
		} while (seen != answers.size());
	}

	@Test
	public void run() throws Exception {
		try (FileReader reader = new FileReader(System.getProperty("game", "example/game.properties"))) {
			buildProperties.load(reader);
		}
		if (System.getProperty("stubs.data") == null) {
			System.setProperty("stubs.data", "example/stores.properties");
		}
		startGame();

		Map<String, AInAppPurchase> stores = new HashMap<>();
		stores.put("amazon", new AmazonIAP(environment, callbacks));
		List<FortumoItemInfo> fortumoItems = new ArrayList<>();
		Map<String, String> tstoreProducts = new HashMap<>();
		for (String key : buildProperties.stringPropertyNames()) {
			String value = buildProperties.getProperty(key);
			if (key.startsWith("FORTUMO_ITEM.")) {
				// <service id>|<in-application secret>|<type>|<display string>|<product name>
				String[] f = value.split("\\|", -1);
				fortumoItems.add(new FortumoItemInfo(key.substring("FORTUMO_ITEM.".length()), f[0], f[1], f[3],
						InAppPurchaseType.valueOf(f[2]), f[4], 0));
			} else if (key.startsWith("TSTORE_PRODUCT.")) {
				tstoreProducts.put(key.substring("TSTORE_PRODUCT.".length()), value);
			}
		}
		stores.put("fortumo", new FortumoIAP(environment, callbacks, fortumoItems, true));
		stores.put("tstore", new TStoreIAP(environment, callbacks, buildProperties.getProperty("TSTORE_APP_KEY"), tstoreProducts));
		activity.stores.addAll(stores.values());

		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
			String[] words = line.trim().split("\\s+");
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			System.out.println("> " + line);
			String[] args = Arrays.copyOfRange(words, 2, words.length);
			Object ret = words[0].equals("gamecircle")
					? call(AmazonGameCircleGlu.class, null, words[1], args)
					: call(AInAppPurchase.class, stores.get(words[0]), words[1], args);
			if (ret != null) {
				System.out.println("Returned " + ret);
			}
			settle();
		}
	}

	private static Object call(Class<?> type, Object target, String name, String[] args) throws Exception {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; ++i) {
					values[i] = value(method.getParameterTypes()[i], args[i]);
				}
				return method.invoke(target, values);
			}
		}
		throw new IllegalArgumentException("No " + type.getSimpleName() + "." + name + " with " + args.length + " arguments");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object value(Class<?> type, String arg) {
		Object ret;
		if (type == int.class) {
			ret = Integer.parseInt(arg);
		} else if (type == long.class) {
			ret = Long.parseLong(arg);
		} else if (type == float.class) {
			ret = Float.parseFloat(arg);
		} else if (type == List.class) {
			ret = Arrays.asList(arg.split(","));
		} else if (type.isEnum()) {
			ret = Enum.valueOf((Class<Enum>) type, arg);
		} else {
			ret = arg.equals("-") ? "" : arg;
		}
		return ret;
	}
}
