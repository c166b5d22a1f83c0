/*
 * Drives the document part of the flow through the real activity, its fragments and the searchable
 * picker dialogs, against the base class's test server serving a merchant file with documents.
 * Private helpers find the current screen's rows, pull the ListView out of the shown
 * SearchableListDialog, click an item by its text, and answer the activity's gallery or camera
 * request with a JPEG the test writes. Most tests walk forward from the start screen, waiting for
 * each fragment before touching its views. Two tests jump straight to the hint by calling
 * onDocumentCountrySelected.
 */
package com.lannenex.mati_kyc_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lannenex.mati_kyc_sdk.kyc.KYCActivity;
import com.lannenex.mati_kyc_sdk.kyc.document.DocUploadErrorFrag;
import com.lannenex.mati_kyc_sdk.kyc.document.DocumentHintFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.DocumentInfoFragment;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectCountryFrag;
import com.lannenex.mati_kyc_sdk.kyc.document.SelectDocumentFragment;
import com.lannenex.mati_kyc_sdk.kyc.finish.VerifiedFragment;
import com.lannenex.mati_kyc_sdk.models.Country;
import com.lannenex.mati_kyc_sdk.models.IdentityDocument;
import com.lannenex.mati_kyc_sdk.utils.FileUtils;
import com.lannenex.mati_kyc_sdk.widgets.SearchableListDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

/**
 * Jobs 6 and 7: the document and its country (and US state) are chosen, then both sides of the
 * document are picked from the gallery and uploaded.
 */
public class DocumentFlowTest extends ServerTestBase {

    @Override
    protected String merchantFile() {
        // The Mexico, United States and France entries picked below must all be offered under this
        // configuration.
        return "src/test/data/merchant-documents.json";
    }

    @Test
    public void usNationalIdAsksForTheStateOfIssue() throws Exception {
        KYCActivity kyc = openKyc(startHost());
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, SelectDocumentFragment.class);

        // The pinned country leads the picker's list.
        clickOnScreen(kyc, R.id.selected_country_tv_select_document_frag);
        ListView countries = dialogList(kyc);
        // getItemAtPosition returns the item itself, and its toString is the row text, so the name
        // is compared as shown.
        assertEquals("Mexico", countries.getItemAtPosition(0).toString());
        pick(kyc, countries, "United States");

        // Row 0 opens SelectCountryFrag rather than the hint, because this US document needs a
        // state.
        click(documentRow(kyc, 0));
        waitForScreen(kyc, SelectCountryFrag.class);
        TextView country = screen(kyc).getView().findViewById(R.id.selected_country_tv_select_country_frag);
        // The country chosen on the previous screen is carried over.
        assertEquals("United States", country.getText().toString());
        clickOnScreen(kyc, R.id.selected_region_tv_select_country_frag);
        pick(kyc, dialogList(kyc), "Texas");
        clickOnScreen(kyc, R.id.action_primary);

        DocumentHintFragment hint = waitForScreen(kyc, DocumentHintFragment.class);
        TextView title = hint.getView().findViewById(R.id.inner_title_tv_document_hint_frag);
        // The state appears by its short code, so Texas shows as TX. The title text is also the
        // failure message.
        assertTrue(title.getText().toString(), title.getText().toString().contains("United States, TX"));
    }

    @Test
    public void bothSidesOfAPickedNationalIdAreUploaded() throws Exception {
        KYCActivity kyc = openKyc(startHost());
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, SelectDocumentFragment.class);
        clickOnScreen(kyc, R.id.selected_country_tv_select_document_frag);
        pick(kyc, dialogList(kyc), "Mexico");
        click(documentRow(kyc, 0));

        // Read before any upload, so the later token can be told apart from it.
        String identityToken = kyc.getFrontDocToken();
        // Two passes, front then back. Each pass is a hint, a gallery pick, a review screen and a
        // send.
        for (int side = 0; side < 2; side++) {
            waitForScreen(kyc, DocumentHintFragment.class);
            pickImage(kyc, 640, 400);
            waitForScreen(kyc, DocumentInfoFragment.class);
            clickOnScreen(kyc, R.id.action_primary);
        }
        waitForScreen(kyc, VerifiedFragment.class);
        // Both sides count as a single document on the server.
        assertEquals(1, server.documentCount(kyc.getUserIdentityId()));
        // The front upload's token is kept as the front document's token.
        assertTrue(kyc.getFrontDocToken() != null && !kyc.getFrontDocToken().equals(identityToken));
    }

    @Test
    public void aRefusedUploadShowsTheErrorAndItsRetakeGoesBackToTheHint() throws Exception {
        // The identity id is one the server has no record of, so the upload is refused.
        initMati("identity-the-server-does-not-know");
        KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class).setup().get();
        sendAPickedFrenchPassport(kyc, 400, 600);

        DocUploadErrorFrag error = waitForScreen(kyc, DocUploadErrorFrag.class);
        TextView message = error.getView().findViewById(R.id.error_message_tv_doc_upload_error_frag);
        // Only checks that the message is non-empty, so any server message passes.
        assertTrue(message.getText().length() > 0);
        // The primary action is the retake. It goes back to the hint, not to the document choice.
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, DocumentHintFragment.class);
    }

    @Test
    public void aPictureIsUploadedAsItIsWhenItsCompressedCopyCannotBeWritten() throws Exception {
        KYCActivity kyc = openKyc(startHost());
        // A file stands where the compressed copies' folder would be.
        new File(kyc.getFilesDir(), "mati_global_id_sdk").createNewFile();
        // getStorageDir cannot make its folder over the file, so any write into it fails. The
        // picked file Uri needs no copy, so only the compressed copy is lost and the picture is
        // still sent.
        sendAPickedFrenchPassport(kyc, 640, 400);
        waitForScreen(kyc, VerifiedFragment.class);
        assertEquals(1, server.documentCount(kyc.getUserIdentityId()));
    }

    @Test
    public void proofOfAddressHintShowsItsSubtitle() throws Exception {
        initMati(null);
        KYCActivity kyc = Robolectric.buildActivity(KYCActivity.class).setup().get();
        // Called directly, skipping the start, document and country screens. The null is the
        // region.
        kyc.onDocumentCountrySelected(IdentityDocument.Type.PROOF_OF_ADDRESS, new Country("FR", "France", false), null);

        TextView subtitle = waitForScreen(kyc, DocumentHintFragment.class).getView()
                .findViewById(R.id.inner_subtitle_tv_document_hint_frag);
        assertEquals(kyc.getString(R.string.label_proof_of_address_hint), subtitle.getText().toString());
    }

    @Test
    public void aPhotoFromTheCameraAppReachesTheScreenRecreatedMeanwhile() throws Exception {
        initMati(null);
        ActivityController<KYCActivity> controller = Robolectric.buildActivity(KYCActivity.class).setup();
        controller.get().onDocumentCountrySelected(IdentityDocument.Type.PROOF_OF_ADDRESS, new Country("FR", "France", false), null);
        waitForScreen(controller.get(), DocumentHintFragment.class);
        // Granted before the click so the primary action can launch the camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = "camera.app";
        cameraApp.activityInfo.name = "camera.app.Camera";
        // Makes Robolectric's package manager resolve the capture intent to an app.
        shadowOf(controller.get().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        clickOnScreen(controller.get(), R.id.action_primary);
        Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());

        // The camera app writes its photo to the file it was handed, while the SDK's screen is
        // recreated.
        File[] handed = FileUtils.getStorageDir(controller.get()).listFiles((dir, name) -> name.startsWith("TEMP_IMAGE"));
        assertEquals(1, handed.length);
        // A real 400x600 JPEG takes the place of the camera app's photo.
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", handed[0]);
        // recreate returns a new activity instance, and the result is delivered to it, not to the
        // old one.
        KYCActivity kyc = controller.recreate().get();
        // The result data is null, so the photo can only be found through the file chosen before
        // the recreation.
        shadowOf(kyc).receiveResult(request, Activity.RESULT_OK, null);
        waitForScreen(kyc, DocumentInfoFragment.class);
    }

    /**
     * From the start screen: France, its passport, a picture picked from the gallery, sent.
     */
    private static void sendAPickedFrenchPassport(KYCActivity kyc, int width, int height) throws Exception {
        clickOnScreen(kyc, R.id.action_primary);
        waitForScreen(kyc, SelectDocumentFragment.class);
        clickOnScreen(kyc, R.id.selected_country_tv_select_document_frag);
        pick(kyc, dialogList(kyc), "France");
        // On France's list, the passport is row 1.
        click(documentRow(kyc, 1));
        waitForScreen(kyc, DocumentHintFragment.class);
        pickImage(kyc, width, height);
        waitForScreen(kyc, DocumentInfoFragment.class);
        clickOnScreen(kyc, R.id.action_primary);
    }

    private static View documentRow(KYCActivity kyc, int index) {
        // Assumes the current screen is SelectDocumentFragment. The index counts rows from the
        // top.
        ViewGroup rows = screen(kyc).getView().findViewById(R.id.docs_container_ll_select_document_frag);
        return rows.getChildAt(index);
    }

    private static ListView dialogList(KYCActivity kyc) throws Exception {
        // The click only commits the dialog's transaction. Running it now attaches the fragment so
        // it can be found.
        kyc.getFragmentManager().executePendingTransactions();
        // The picker is looked up by the tag TAG that it is shown under.
        Dialog dialog = ((SearchableListDialog) kyc.getFragmentManager().findFragmentByTag("TAG")).getDialog();
        // The dialog view has one ListView under the search field, and find returns the first one
        // depth first.
        return find(dialog.getWindow().getDecorView(), ListView.class);
    }

    private static void pick(KYCActivity kyc, ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).toString().equals(text)) {
                // A null view with i as both position and id is enough, because the dialog's
                // listener reads the item from its adapter by position.
                list.performItemClick(null, i, i);
                // Runs the dismiss, so the next lookup does not find the old dialog.
                kyc.getFragmentManager().executePendingTransactions();
                return;
            }
        }
        // Fails the test and names the missing text, rather than silently clicking nothing.
        throw new AssertionError("no item " + text);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first, parent before children. Returns null when nothing in the tree matches.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Picks a photo from the gallery: the hint's secondary action asks for an image, and the
     * gallery answers with a file the run made.
     */
    private static void pickImage(KYCActivity kyc, int width, int height) throws Exception {
        // Granted first so the secondary action goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        clickOnScreen(kyc, R.id.action_secondary);
        Intent request = shadowOf(kyc).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());

        // createTempFile writes outside the SDK folder. Its file Uri makes getPath return this
        // path with no copy.
        File picture = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // The result carries the file Uri as its data, the way a gallery answer would.
        shadowOf(kyc).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Runs the work the result posted before the caller waits for the next screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
