/*
 * Tests SenderFragment, the order form on tab 2, against the server. Covered are the checks on
 * name, email and file or link, the form's answers and failures, and an answer that arrives after
 * the form is left. Also covered are keeping name and email, share intents, picking a file, and
 * browsing folders in ActivityFileDialog. setUp points the "stubs.orders" system property at a
 * fresh temp folder; each accepted order is expected there as order-N/fields.txt of key=value
 * lines, with any attached file beside it.
 */
package bririrel.blogspot.com.visionsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import example.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class SenderTest {
    private File orders;
    private ActivityMain activity;
    private SenderFragment sender;

    @Before
    public void setUp() throws Exception {
        Site.start();
        orders = Files.createTempDirectory("orders").toFile();
        System.setProperty("stubs.orders", orders.getPath());
    }

    /**
     * Tab index 2 opens the form, which is found by the "sender" tag.
     */
    private void open() {
        activity = Site.launch(2);
        sender = Site.fragment(activity, "sender");
    }

    /**
     * Name and email are set through their views, and comment and link through the fragment's
     * fields.
     */
    private void fill(String name, String email, String comment, String url) {
        sender.getView().<EditText>findViewById(R.id.edit_fio).setText(name);
        sender.getView().<EditText>findViewById(R.id.edit_email).setText(email);
        sender.mComment.setText(comment);
        sender.mURL.setText(url);
    }

    /**
     * Sends the form and returns the message of the dialog that answers, once the buttons are back.
     */
    private String send() throws Exception {
        // The latest dialog is kept so the wait ends only when a new one appears. The check that
        // the send button and the activity's enable flag are true shows the controls come back
        // after every answer, errors included.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        sender.mSend.performClick();
        Site.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        assertTrue(sender.mSend.isEnabled() && activity.getSetEnable());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Orders are numbered from 1 in the order they are accepted.
     */
    private String order(int n) throws Exception {
        return new String(Files.readAllBytes(new File(orders, "order-" + n + "/fields.txt").toPath()), "UTF-8");
    }

    /**
     * Writes a small file in the app's files folder for a pick result to point at.
     */
    private static File file(String name, String text) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    @Test
    public void sendsAnOrderWithALinkOrAPickedFile() throws Exception {
        open();
        fill("Anna", "anna@mail.example", "Please", "https://site.example/picture.jpg");
        assertEquals("Заявка на описание отправлена", send());
        assertEquals("", sender.mComment.getText().toString());
        assertEquals("", sender.mURL.getText().toString());
        assertTrue(order(1).contains("url-545=https://site.example/picture.jpg\n"));
        assertTrue(order(1).contains("your-message=Please\n" + activity.getString(R.string.sendByApp) + "\n"));
        sender.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("photo.jpg", "jpeg bytes"))));
        assertEquals(activity.getString(R.string.pickdone) + ": photo.jpg", sender.mPick.getText().toString());
        assertEquals("Заявка на описание отправлена", send());
        assertEquals(activity.getString(R.string.text_file_label), sender.mPick.getText().toString());
        assertEquals("jpeg bytes", new String(Files.readAllBytes(new File(orders, "order-2/photo.jpg").toPath()), "UTF-8"));
        assertTrue(order(2).contains("your-name=Anna\n"));
        // With neither a file nor a link left, the third send is refused, so the picked file is
        // not kept for the next order.
        assertEquals("Ошибка: необходимо либо прикрепить файл, либо указать адресс ссылки на файл", send());
    }

    @Test
    public void formChecksStopTheSend() throws Exception {
        open();
        fill("", "anna@mail.example", "", "https://site.example/a.jpg");
        assertEquals("Ошибка: необходимо заполнить ФИО", send());
        fill("Anna", "", "", "https://site.example/a.jpg");
        assertEquals("Ошибка: необходимо заполнить емайл", send());
        fill("Anna", "anna@mail.example", "", "");
        assertEquals("Ошибка: необходимо либо прикрепить файл, либо указать адресс ссылки на файл", send());
        assertEquals(0, orders.list().length);
    }

    @Test
    public void answersOfTheFormAndFailuresAreShown() throws Exception {
        open();
        fill("Anna", "not an address", "", "https://site.example/a.jpg");
        assertEquals("Заявка на описание не отправлена: The e-mail address entered is invalid.", send());
        System.setProperty("stubs.orders", File.createTempFile("orders", ".txt").getPath());
        fill("Anna", "anna@mail.example", "", "https://site.example/a.jpg");
        assertEquals("Заявка на описание не отправлена: There was an error trying to send your message. Please try again later.", send());
        // Data with an empty forms list yields one more message, and a stopped server yields
        // another.
        File data = File.createTempFile("site", ".json");
        Files.write(data.toPath(), "{\"forms\": []}".getBytes("UTF-8"));
        SiteServer.start(data);
        fill("Anna", "anna@mail.example", "", "https://site.example/a.jpg");
        assertEquals("Ошибка отправки заявки", send());
        SiteServer.stop();
        assertEquals("Не удалось отправить заявку!", send());
        assertEquals(0, orders.list().length);
    }

    @Test
    public void answerAfterTheFormIsLeftIsDropped() throws Exception {
        open();
        fill("Anna", "anna@mail.example", "", "https://site.example/a.jpg");
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from every thread are collected instead of ending the run, so a late
        // answer that touched the departed form would show up in crashes.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            // The stand-in answers only after the form is gone.
            synchronized (SiteServer.class) {
                sender.mSend.performClick();
                activity.findViewById(R.id.news).performClick();
                activity.getSupportFragmentManager().executePendingTransactions();
            }
            // Waits until the order is written and no OkHttp call thread for the orders host
            // remains; the extra 200 ms gives a late callback time to run before crashes is
            // checked.
            Site.waitFor(() -> orders.list().length == 1 && Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("OkHttp https://orders.example")));
            Thread.sleep(200);
            assertEquals(List.of(), crashes);
        } finally {
            // The previous handler is put back even if an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void nameAndEmailAreKeptForTheNextForm() throws Exception {
        open();
        fill("Anna", "anna@mail.example", "", "");
        activity.findViewById(R.id.news).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("anna@mail.example", activity.getSharedPreferences("email", Context.MODE_PRIVATE).getString("email", null));
        activity.findViewById(R.id.send).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Anna", sender.getView().<EditText>findViewById(R.id.edit_fio).getText().toString());
        assertEquals("anna@mail.example", sender.getView().<EditText>findViewById(R.id.edit_email).getText().toString());
    }

    @Test
    public void sharedImageIsAttachedAndSharedTextFillsLinkOrComment() throws Exception {
        Uri image = Uri.parse("content://media.example/images/shared.png");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream("png".getBytes()));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, image);
        activity = Robolectric.buildActivity(ActivityMain.class, share).setup().get();
        sender = Site.fragment(activity, "sender");
        assertTrue(sender.isVisible());
        assertEquals(activity.getString(R.string.pickdone) + ": shared.png", sender.mPick.getText().toString());
        assertEquals("png", new String(Files.readAllBytes(new File(sender.getFpath()).toPath())));
        // Shared text that is a link fills the link field. Other text fills the comment and leaves
        // the link empty.
        Intent link = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://site.example/p.jpg");
        sender = Site.fragment(Robolectric.buildActivity(ActivityMain.class, link).setup().get(), "sender");
        assertEquals("https://site.example/p.jpg", sender.mURL.getText().toString());
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "a blue door");
        sender = Site.fragment(Robolectric.buildActivity(ActivityMain.class, text).setup().get(), "sender");
        assertEquals("a blue door", sender.mComment.getText().toString());
        assertEquals("", sender.mURL.getText().toString());
    }

    @Test
    public void pickResultNamesTheFile() throws Exception {
        open();
        sender.mPick.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri content = Uri.parse("content://media.example/images/picked.jpg");
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("jpg".getBytes()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(content));
        assertEquals(activity.getString(R.string.pickdone) + ": picked.jpg", sender.mPick.getText().toString());
        sender.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(ActivityFileDialog.Companion.getRESULT_PATH(), "/sdcard/Pictures/cat.png"));
        assertEquals("/sdcard/Pictures/cat.png", sender.getFpath());
        assertEquals(activity.getString(R.string.pickdone) + ": cat.png", sender.mPick.getText().toString());
    }

    @Test
    public void fileDialogBrowsesFoldersAndReturnsTheTappedFile() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Pictures/Cats").mkdirs();
        Files.write(new File(root, "Pictures/cat.png").toPath(), new byte[]{1});
        Files.write(new File(root, "Pictures/notes.txt").toPath(), new byte[]{1});
        Files.write(new File(root, "Pictures/Cats/kitten.png").toPath(), new byte[]{1});
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        assertEquals(ActivityFileDialog.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        pick.putExtra(ActivityFileDialog.Companion.getFORMAT_FILTER(), new String[]{".PNG"});
        ActivityFileDialog dialog = Robolectric.buildActivity(ActivityFileDialog.class, pick).setup().get();
        ListView list = dialog.findViewById(R.id.list_view);
        assertTrue(rows(list).contains("Pictures"));
        click(list, rows(list).indexOf("Pictures"));
        // The rows are the current path, a fixed second row, then Cats and cat.png; row 2 opens
        // Cats.
        assertEquals(List.of(root.getPath(), "на уровень ниже", "Cats", "cat.png"), rows(list));
        click(list, 2);
        assertTrue(rows(list).contains("kitten.png"));
        // The back key is handled and returns to the Pictures listing instead of closing the
        // dialog.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(List.of(root.getPath(), "на уровень ниже", "Cats", "cat.png"), rows(list));
        // Tapping a file finishes the dialog with RESULT_OK and that file's full path in
        // RESULT_PATH.
        click(list, 3);
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals(new File(root, "Pictures/cat.png").getPath(),
                shadowOf(dialog).getResultIntent().getStringExtra(ActivityFileDialog.Companion.getRESULT_PATH()));
    }

    /**
     * Builds every adapter row with getView rather than reading the ListView's children, so all
     * rows are read; each row's text comes from R.id.fdrowtext.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.fdrowtext)).getText().toString());
        }
        return rows;
    }

    /**
     * Clicks with a freshly built row view, passing the position as the id as well.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
