/*
 * Robolectric tests that launch the app's launcher activity and drive it through its buttons:
 * picking an image, converting it to PNG, and opening the result. A pick sends an ACTION_PICK
 * intent, and the test answers it with a gallery URI. The Gallery provider resolves that URI to a
 * JPEG written in start, and the activity fills the source and output fields from that path.
 * Banner calls are logged in a static list, and Gallery reads a static path; start resets both
 * before each test.
 */
package adam.image2png;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.ShadowAdView.class, instrumentedPackages = "com.google.android.gms.ads")
public class MainTest {
	/** Records what Main hands to the banner. */
	@Implements(AdView.class)
	public static class ShadowAdView extends ShadowView {
		/**
		 * Static because Robolectric creates the shadow instances itself; start clears it so each
		 * test sees only its own calls.
		 */
		static final List<String> calls = new ArrayList<>();
		/**
		 * A null request is logged as "null", so the lifecycle test can tell whether a real
		 * request was passed.
		 */
		@Implementation protected void loadAd(AdRequest r) { calls.add(r != null ? "load" : "null"); }
		@Implementation protected void resume() { calls.add("resume"); }
		@Implementation protected void pause() { calls.add("pause"); }
		@Implementation protected void destroy() { calls.add("destroy"); }
	}

	/** The gallery: answers the DATA column with the test image's path. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric constructs the provider; start sets it after registration and
		 * before any query.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Each row has one value, so the caller's projection must name exactly one column or
			// addRow rejects it.
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { path });
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	static final Uri IMAGE = Uri.parse("content://media/external/images/media/1");
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	ActivityController<? extends Activity> controller;
	Activity main;
	String jpeg;

	@Before
	public void start() throws Exception {
		ShadowAdView.calls.clear();
		Context app = RuntimeEnvironment.getApplication();
		// Takes the activity class from the launch intent instead of naming it, so the test runs
		// whatever the manifest launches.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<?> activity = Class.forName(launch.getComponent().getClassName());
		controller = Robolectric.buildActivity(activity.asSubclass(Activity.class), launch).setup();
		main = controller.get();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		jpeg = Gallery.path = tmp.getRoot() + "/photo.jpg";
		// A blank 40x30 image, whose size convertWritesPng checks after conversion.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(jpeg));
	}

	TextView view(int id) { return main.findViewById(id); }

	String text(int id) { return view(id).getText().toString(); }

	String toast() { return ShadowToast.getTextOfLatestToast(); }

	Intent pick(int result, Uri data) {
		view(R.id.btnSelect).performClick();
		Intent sent = shadowOf(main).getNextStartedActivityForResult().intent;
		// A null data URI yields a null result intent, which is how a cancelled pick is delivered.
		shadowOf(main).receiveResult(sent, result, data == null ? null : new Intent().setData(data));
		return sent;
	}

	void convert() throws InterruptedException {
		view(R.id.btnConvert).performClick();
		// Waits at most 200 × 20 ms = 4 s, idling the main looper each turn so posted UI work
		// runs. It stops at the first toast, so stale toasts must be cleared first.
		for (int i = 0; i < 200 && toast() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void startsWithViewsAndBannerThroughItsLifecycle() {
		for (int id : new int[] { R.id.btnSelect, R.id.btnConvert, R.id.btnOCF, R.id.inputImage, R.id.inputOFile })
			assertEquals(View.VISIBLE, view(id).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);
		// Setup already caused "load" and "resume"; stop adds nothing, so pause and destroy must
		// follow in that order.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("load", "resume", "pause", "destroy"), ShadowAdView.calls);
	}

	@Test
	public void pickShowsSourceAndOutputPaths() {
		Intent sent = pick(Activity.RESULT_OK, IMAGE);
		assertEquals(Intent.ACTION_PICK, sent.getAction());
		assertEquals("image/*", sent.getType());
		assertEquals(jpeg, text(R.id.inputImage));
		// The output path is the source path with ".png" appended.
		assertEquals(jpeg + ".png", text(R.id.inputOFile));
	}

	@Test
	public void pickErrors() {
		pick(Activity.RESULT_CANCELED, null);
		assertEquals(main.getString(R.string.error_no_file), toast());
		view(R.id.inputImage).setText("before");
		pick(Activity.RESULT_OK, Uri.parse("content://nothing/1"));
		assertEquals(main.getString(R.string.error_occurred), toast());
		// A failed lookup must leave the source field untouched.
		assertEquals("before", text(R.id.inputImage));
	}

	@Test
	public void convertWritesPng() throws Exception {
		pick(Activity.RESULT_OK, IMAGE);
		convert();
		assertEquals(main.getString(R.string.success_convert), toast());
		File png = new File(jpeg + ".png");
		// These are the first four bytes of the PNG signature.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(Files.readAllBytes(png.toPath()), 4));
		BufferedImage image = ImageIO.read(png);
		assertEquals("40x30", image.getWidth() + "x" + image.getHeight());
		assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
		assertTrue(view(R.id.btnSelect).isEnabled() && view(R.id.btnConvert).isEnabled());
		// A successful conversion clears the source field.
		assertEquals("", text(R.id.inputImage));
	}

	@Test
	public void convertErrors() throws Exception {
		pick(Activity.RESULT_OK, IMAGE);
		// An empty output path fails at once, with no wait, and leaves the convert button enabled.
		view(R.id.inputOFile).setText("");
		view(R.id.btnConvert).performClick();
		assertEquals(main.getString(R.string.error_occurred), toast());
		assertTrue(view(R.id.btnConvert).isEnabled());
		// Without this reset, the earlier error toast would end convert's wait immediately.
		ShadowToast.reset();
		File out = tmp.newFile("taken.png");
		Files.write(out.toPath(), new byte[] { 1, 2, 3 });
		view(R.id.inputOFile).setText(out.getPath());
		convert();
		assertEquals(main.getString(R.string.error_create_empty_file), toast());
		// An existing non-empty output file is not overwritten.
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(out.toPath()));
	}

	@Test
	public void openViewsTheOutputAfterConvert() throws Exception {
		view(R.id.btnOCF).performClick();
		// Before any conversion, the open button starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		pick(Activity.RESULT_OK, IMAGE);
		convert();
		view(R.id.btnOCF).performClick();
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(new File(jpeg + ".png")), viewer.getData());
		assertEquals("image/*", viewer.getType());
	}
}
