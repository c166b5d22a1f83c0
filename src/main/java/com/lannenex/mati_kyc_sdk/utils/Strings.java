/*
 * Holds the SDK's label texts for six languages in one static table keyed by string resource ids,
 * so the language can change while the app runs instead of following the device locale. On first
 * use of the class, the static initializer reads the configured language through
 * Mati.getInstance() and loads it. After that, updateLanguage maps a language code to one of six
 * private fill methods, and get reads whatever the last fill left in the table. All state is that
 * single static SparseArray, shared by every caller, so a switch shows up in the next get anywhere
 * in the process.
 */
package com.lannenex.mati_kyc_sdk.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.util.SparseArray;

import com.lannenex.mati_kyc_sdk.Configurations;
import com.lannenex.mati_kyc_sdk.Mati;
import com.lannenex.mati_kyc_sdk.R;

/**
 * Runtime text table for the SDK's labels. It is keyed by R.string ids but filled from the
 * literals in this class rather than from Android resource files, so the language can be switched
 * while the app runs. There is one shared static table, and every language method writes into it.
 */
public class Strings {
    /**
     * Codes are matched by updateLanguage with exact String equality. Variants such as "EN",
     * "es-MX" or "pt_BR" match none of these cases and load English. ENGLISH has no case of its
     * own and reaches English only through the default branch.
     */
    public static final String ENGLISH = "en";
    /**
     * These codes are compile-time constants, and that is what lets updateLanguage use them as
     * case labels. A Java switch on String accepts only constant expressions there, so making them
     * non-final or computing them at run time would stop the switch from compiling. SPANISH
     * selects initSpanishStrings.
     */
    public static final String SPANISH = "es";
    /**
     * Selects initFrenchStrings. Only this exact two-letter lowercase spelling reaches that
     * method.
     */
    public static final String FRENCH = "fr";
    /**
     * Selects initPortugueseStrings. That method's texts are the only ones in the table that
     * contain a Unicode escape rather than raw characters.
     */
    public static final String PORTUGUESE = "pt";
    /**
     * Selects initRussianStrings. Its texts are the only ones that quote words with « and »
     * instead of escaped ASCII quotation marks.
     */
    public static final String RUSSIAN = "ru";
    /**
     * Selects initTurkishStrings, the last case before the default branch. Adding a language means
     * adding a constant here, a case in updateLanguage and a seventh fill method that puts all 77
     * ids.
     */
    public static final String TURKISH = "tr";

    /**
     * Keyed by the int resource id, which avoids boxing Integer keys. It holds the text of
     * whichever language was loaded last, and stays empty until some language has been loaded.
     */
    private static final SparseArray<String> mStrings = new SparseArray<>();

    static {
        // This block runs once, on first use of the class. So the first call to get or
        // updateLanguage also calls Mati.getInstance() and reads the configuration. When that
        // first use is updateLanguage, this block runs before it, and the explicit call then
        // overwrites what was loaded here.
        Configurations config = Mati.getInstance().getConfigurations().getValue();

        // When no configuration is available yet, nothing is loaded. get then returns null for
        // every id until updateLanguage is called.
        if (config != null) {
            // The static block must stay below the mStrings declaration. Static fields and blocks
            // run in source order, so the table already exists when this call starts putting into
            // it. If the block came first, every put would hit a null field. Should getLanguage()
            // return null, the switch throws during class initialization. Java reports that as
            // ExceptionInInitializerError, and every later use of Strings then fails with
            // NoClassDefFoundError.
            updateLanguage(config.getLanguage());
        }
    }

    /**
     * Returns the text from the most recently loaded language. It returns null for an id that was
     * never put, for example before any language is loaded. It never falls back to the Android
     * string resource behind the id.
     */
    public static String get(@StringRes int id) {
        // SparseArray finds the id by binary search over its sorted int keys, so 77 entries take
        // at most seven probes, and the call only reads. Example: after updateLanguage("ru"),
        // get(R.string.label_done) returns "Готово". After a later updateLanguage("xx"), the same
        // call returns "Done", because the default branch rewrote that key.
        return mStrings.get(id);
    }

    /**
     * Overwrites entries in place and never clears the table. This gives a full switch only
     * because every init method puts the same 77 ids. An id put by just one language would keep
     * its old text after switching to another. A null lang throws NullPointerException from the
     * String switch. Reloading the current language rewrites the same values.
     */
    public static void updateLanguage(@NonNull String lang) {
        // Java compiles a String switch to a hashCode match followed by equals, so matching is
        // exact and case-sensitive. Trace: updateLanguage("tr") runs initTurkishStrings, and
        // get(R.string.label_start) then yields "Başla". A following updateLanguage("fr")
        // overwrites that same key with "Commencer", leaving no Turkish text behind for any of the
        // 77 ids.
        switch (lang) {
            case SPANISH:
                initSpanishStrings();
                // Each break is needed. Without one, control falls through into the next case, and
                // because every fill method overwrites the same ids, the last method run wins.
                // With every break removed, any code would run through to the default branch and
                // end up showing English.
                break;
            case FRENCH:
                initFrenchStrings();
                break;
            case PORTUGUESE:
                initPortugueseStrings();
                break;
            case RUSSIAN:
                initRussianStrings();
                break;
            case TURKISH:
                initTurkishStrings();
                break;
            // Any code not listed above, ENGLISH included, loads English, so English is also the
            // fallback.
            default:
                // As the final branch it needs no break. A value with stray spaces such as " es",
                // or any other unmatched string, lands here, because nothing is trimmed or
                // case-folded before the switch.
                initEnglishStrings();
        }
    }

    /**
     * English texts, also used for any unrecognised code. These 77 ids, in this order, are the
     * list the other five methods repeat line for line. A new id must be added to all six methods,
     * or switching languages leaves the previous language's text under it.
     */
    private static void initEnglishStrings() {
        // The sequence of puts has no effect on lookups. SparseArray keeps its keys sorted by id
        // whatever the insertion order, and a put on a key already present replaces the value in
        // place. Repeated loads therefore keep the table at 77 entries instead of growing it.
        mStrings.put(R.string.label_front_side, "Front Side");
        // Front and back are two separate ids rather than one text with a placeholder, so each
        // language writes its own complete wording for each side.
        mStrings.put(R.string.label_back_side, "Back Side");
        mStrings.put(R.string.label_select_language, "Select Language");
        mStrings.put(R.string.label_verify_your_identity, "Let's verify your identity");
        // In English, the texts of label_mati_user_terms and label_mati_privacy_notice both appear
        // word for word inside this sentence. Editing one without the others makes them differ.
        mStrings.put(R.string.label_mati_agreement, "By clicking Start you agree to: Mati's User Terms of Service, Mati's Privacy Notice, and to Mati's management of your biometric information.");
        mStrings.put(R.string.label_mati_user_terms, "Mati's User Terms of Service");
        mStrings.put(R.string.label_mati_privacy_notice, "Mati's Privacy Notice");
        mStrings.put(R.string.label_start, "Start");
        mStrings.put(R.string.label_select_document, "Select Document");
        mStrings.put(R.string.label_country, "Country");
        // The apostrophe here is the typographic ’ (U+2019), as in label_you_are_done, while
        // label_mati_agreement and label_mati_user_terms use the ASCII '. Any text comparison or
        // search across these labels has to allow for both characters.
        mStrings.put(R.string.label_drivers_license, "Driver’s License");
        mStrings.put(R.string.label_national_id, "National ID");
        mStrings.put(R.string.label_passport, "Passport");
        mStrings.put(R.string.label_proof_of_address, "Proof of Address");
        mStrings.put(R.string.label_select_country_of_document, "Select country of document");
        mStrings.put(R.string.label_select_state_of_document, "Select state of document");
        mStrings.put(R.string.label_next, "Next");
        mStrings.put(R.string.label_gallery, "Gallery");
        mStrings.put(R.string.label_take_photo, "Take a photo");
        mStrings.put(R.string.label_is_photo_clear, "Is the photo clear? Not blurry and there are no reflections or flash.");
        mStrings.put(R.string.label_no_retake, "No, retake");
        // This pairs with label_no_retake above. The selfie and video checks later get their own
        // yes texts but no refusal text of their own, so label_no_retake is the only refusal label
        // in the table.
        mStrings.put(R.string.label_yes_picture_is_clear, "Yes, picture is clear");
        // The text ends without a trailing space and without an object. Anything joined after it
        // has to supply its own separator, and every language keeps this short fragment form.
        mStrings.put(R.string.label_uploading_your, "Uploading your");
        // Three ASCII full stops, not the single ellipsis character, the same as in
        // label_uploading_selfie and label_uploading_video. Most languages keep this form for
        // their upload texts.
        mStrings.put(R.string.label_uploading, "Uploading...");
        mStrings.put(R.string.label_upload_successful, "Upload Successful");
        mStrings.put(R.string.label_select_country, "Select country");
        mStrings.put(R.string.label_make_sure_you_own_id, "Let's make sure you own the ID");
        // Two sentences live in one value. The advice about glasses cannot be shown or dropped on
        // its own without splitting the id in all six methods.
        mStrings.put(R.string.label_selfie_step_description, "In this step you will take a selfie photo. If you have glasses, please take them off.");
        mStrings.put(R.string.label_position_your_face_in_center, "Position your face in the center of the frame and take a selfie");
        mStrings.put(R.string.label_is_selfie_clear_and_not_blurry, "Is your selfie clear and not blurry?");
        mStrings.put(R.string.label_yes_selfie_is_clear, "Yes, selfie is clear");
        mStrings.put(R.string.label_step_can_take_little_longer, "This step can sometimes take a little longer");
        mStrings.put(R.string.label_ai_now_analyzing_selfie, "Our AI is now analyzing your selfie");
        // The count of circles is written as the digit 2 in this label, the next three labels and
        // label_did_not_make_circles. It is literal text, not a format argument, so changing the
        // number means editing each of these ids in every fill method.
        mStrings.put(R.string.label_video_step_description, "In this step you will record a video in which you will make 2 circles with your nose");
        mStrings.put(R.string.label_make_circles_with_nose, "Make 2 circles with your nose");
        mStrings.put(R.string.label_did_you_make_circles, "Did you make 2 circles with your nose?");
        mStrings.put(R.string.label_yes_i_did_two_circles, "Yes, I did 2 circles");
        // The literal "Selfie" is identical in the English, Spanish, French, Portuguese and
        // Turkish methods. Only Russian puts a different word under this id.
        mStrings.put(R.string.label_selfie, "Selfie");
        mStrings.put(R.string.label_video, "Video");
        mStrings.put(R.string.label_uploading_selfie, "Uploading selfie...");
        mStrings.put(R.string.label_uploading_video, "Uploading video...");
        mStrings.put(R.string.label_ai_now_analyzing_video, "Our AI is now analyzing your video");
        mStrings.put(R.string.label_you_are_done, "You’re done!");
        mStrings.put(R.string.label_congrats, "Congrats! Your verification is complete.");
        mStrings.put(R.string.label_want_to_exit, "Are you sure you want to exit?");
        mStrings.put(R.string.label_unsaved_changes, "All unsaved changes will not save.");
        mStrings.put(R.string.label_exit, "Exit");
        mStrings.put(R.string.label_continue_verification, "Continue Verification");
        mStrings.put(R.string.label_cannot_access_camera, "We cannot access your camera");
        mStrings.put(R.string.label_allow_access_your_camera, "Please allow us to access your camera in settings to continue your verification flow.");
        mStrings.put(R.string.label_go_to_settings, "Go to settings");
        mStrings.put(R.string.label_doc_text_not_detected, "We did not detect a text in your document");
        mStrings.put(R.string.label_make_sure_picture_is_clear, "Please try again and make sure the picture is clear");
        mStrings.put(R.string.label_large_image_error, "The image is too large");
        // Every language states the same 5 MB figure in this label, so changing the number means
        // editing all six methods. The label only shows text and checks nothing.
        mStrings.put(R.string.label_select_image_smaller_then, "Please select an image smaller than 5 MB");
        // This is a separate id from label_doc_text_not_detected and
        // label_biometric_face_not_detected, so each detection failure can carry its own text per
        // language.
        mStrings.put(R.string.label_doc_face_not_detected, "We did not detect a face in your document");
        mStrings.put(R.string.label_try_again, "Try Again");
        mStrings.put(R.string.label_biometric_found_issues, "We found some issues with your biometric test");
        mStrings.put(R.string.label_repeat_biometric_test, "Repeat the biometric test");
        mStrings.put(R.string.label_biometric_face_not_detected, "We were not able to detect your face");
        mStrings.put(R.string.label_make_sure_face_is_visible, "Please try again and make sure your face is visible");
        // English has no trailing colon here, while the other five languages end this text with a
        // colon.
        mStrings.put(R.string.label_this_happened_because, "This probably happened because you");
        // These three labels each contain exactly one \n, so they render on two lines. Each
        // translation below keeps a single break in the same three labels.
        mStrings.put(R.string.label_did_not_make_circles, "Did not make\n2 circles");
        mStrings.put(R.string.label_went_to_fast, "Went\nToo Fast");
        mStrings.put(R.string.label_did_not_look_at_camera, "Did not look at\nThe Camera");
        mStrings.put(R.string.label_something_went_wrong, "Something went wrong");
        mStrings.put(R.string.label_check_your_internet, "Please check your internet connection and try again");
        // label_done and label_finish are distinct ids that each language fills separately.
        // Nothing here ties the two texts together.
        mStrings.put(R.string.label_done, "Done");
        mStrings.put(R.string.label_unsupported_api, "Unsupported API Version");
        mStrings.put(R.string.label_version_not_supported, "The current version of your application is not supported.");
        // Each \" is an escaped quotation mark and becomes one character at run time, so the value
        // starts with: By clicking the "Start" button. In English, the quoted word equals the
        // label_start text.
        mStrings.put(R.string.label_old_mati_agreement, "By clicking the \"Start\" button you agree to our User Terms and Conditions");
        // As with the newer agreement sentence, this label's text appears word for word at the end
        // of label_old_mati_agreement. The two are edited independently, so a change to one does
        // not reach the other.
        mStrings.put(R.string.label_user_terms_and_cond, "User Terms and Conditions");
        mStrings.put(R.string.label_verify_me, "Verify me");
        mStrings.put(R.string.label_unexpected_error, "We are sorry but some unexpected error just happened, please try again.");
        mStrings.put(R.string.label_document_step, "Document Step");
        mStrings.put(R.string.label_biometric_step, "Biometric Step");
        // This is the last English entry. Once this method returns, every id in the table holds
        // English text, whatever language was loaded before, since all the fill methods write this
        // same set of ids.
        mStrings.put(R.string.label_finish, "Finish");
    }

    /**
     * Spanish texts, loaded for SPANISH. This method must put the same 77 ids as
     * initEnglishStrings. Otherwise any id left out keeps the text of the language loaded before.
     */
    private static void initSpanishStrings() {
        // The accented letters here, and the Cyrillic and Turkish letters further down, are raw
        // non-ASCII characters in the source. javac must read the file in an encoding that holds
        // them, such as UTF-8, or the literals compile into different characters.
        mStrings.put(R.string.label_front_side, "Parte frontal");
        mStrings.put(R.string.label_back_side, "Parte trasera");
        mStrings.put(R.string.label_select_language, "Selecciona tu lenguaje");
        mStrings.put(R.string.label_verify_your_identity, "Verifiquemos tu identidad");
        mStrings.put(R.string.label_mati_agreement, "Al dar clic en este recuadro estás aceptando: Los términos de servicio y el Aviso de privacidad de Mati, y aceptas que Mati haga uso de tu información Biométrica conforme a los mismos");
        // The Spanish agreement sentence words the terms and the privacy notice in its own
        // phrasing. These two label texts are therefore not copied word for word into it, as they
        // are in English.
        mStrings.put(R.string.label_mati_user_terms, "Términos de servicio del usuario de Mati");
        mStrings.put(R.string.label_mati_privacy_notice, "Aviso de privacidad de Mati");
        mStrings.put(R.string.label_start, "Iniciar");
        mStrings.put(R.string.label_select_document, "Seleccionar documento");
        mStrings.put(R.string.label_country, "País");
        mStrings.put(R.string.label_drivers_license, "Licencia de Manejo");
        mStrings.put(R.string.label_national_id, "Identificación nacional");
        mStrings.put(R.string.label_passport, "Pasaporte");
        mStrings.put(R.string.label_proof_of_address, "Comprobante de domicilio");
        mStrings.put(R.string.label_select_country_of_document, "Seleccione país de documento");
        mStrings.put(R.string.label_select_state_of_document, "Seleccionar estado del documento");
        mStrings.put(R.string.label_next, "Continuar");
        mStrings.put(R.string.label_gallery, "Galería");
        mStrings.put(R.string.label_take_photo, "Toma una foto");
        mStrings.put(R.string.label_is_photo_clear, "¿Está clara la foto? No borrosa y no hay reflejos ni flash");
        mStrings.put(R.string.label_no_retake, "No, reintentar");
        mStrings.put(R.string.label_yes_picture_is_clear, "Si, la imagen es clara");
        // Like the English fragment, this text ends without a trailing space or an object, so any
        // text appended after it needs its own separator.
        mStrings.put(R.string.label_uploading_your, "Sube tu");
        mStrings.put(R.string.label_uploading, "Cargar...");
        mStrings.put(R.string.label_upload_successful, "Envío exitoso");
        mStrings.put(R.string.label_select_country, "Selecciona tu País");
        mStrings.put(R.string.label_make_sure_you_own_id, "Comprobemos que la identificación es tuya");
        mStrings.put(R.string.label_selfie_step_description, "En este paso, tomarás una foto selfie. Si tienes anteojos, quítatelos.");
        mStrings.put(R.string.label_position_your_face_in_center, "Coloca tu rostro en el centro del recuadro y tómate una selfie");
        mStrings.put(R.string.label_is_selfie_clear_and_not_blurry, "¿Tu selfie esta clara y no borrosa?");
        mStrings.put(R.string.label_yes_selfie_is_clear, "Si, la selfie es clara");
        mStrings.put(R.string.label_step_can_take_little_longer, "Este paso puede tardar más tiempo");
        mStrings.put(R.string.label_ai_now_analyzing_selfie, "Nuestra IA está analizando tu video de paso biométrico");
        mStrings.put(R.string.label_video_step_description, "En este paso grabarás un video de ti haciendo dos círculos con tu nariz");
        mStrings.put(R.string.label_make_circles_with_nose, "Realiza 2 círculos con tu nariz");
        mStrings.put(R.string.label_did_you_make_circles, "¿Realizaste 2 círculos con tu nariz?");
        mStrings.put(R.string.label_yes_i_did_two_circles, "Si, realicé 2 círculos");
        mStrings.put(R.string.label_selfie, "Selfie");
        mStrings.put(R.string.label_video, "Vídeo");
        mStrings.put(R.string.label_uploading_selfie, "Enviando selfie...");
        mStrings.put(R.string.label_uploading_video, "Enviando video...");
        mStrings.put(R.string.label_ai_now_analyzing_video, "Nuestra IA está analizando tu video de paso biométrico");
        mStrings.put(R.string.label_you_are_done, "¡Terminaste!");
        mStrings.put(R.string.label_congrats, "Felicidades, tu verificación está completa");
        mStrings.put(R.string.label_want_to_exit, "¿Seguro que quieres salir?");
        mStrings.put(R.string.label_unsaved_changes, "No te preocupes, puedes hacerlo en otro momento.");
        mStrings.put(R.string.label_exit, "Salir");
        mStrings.put(R.string.label_continue_verification, "Continuar la verificación");
        mStrings.put(R.string.label_cannot_access_camera, "No podemos acceder a tu cámara");
        mStrings.put(R.string.label_allow_access_your_camera, "Permítenos acceder a su cámara para continuar con su flujo de verificación");
        mStrings.put(R.string.label_go_to_settings, "Ir a la configuración");
        mStrings.put(R.string.label_doc_text_not_detected, "No detectamos una cara en tu documento");
        mStrings.put(R.string.label_make_sure_picture_is_clear, "Por favor, vuelve a intentarlo y asegúrate que la imagen sea clara");
        mStrings.put(R.string.label_large_image_error, "La imagen es demasiado pesada");
        // The same 5 MB figure as in English. A search for "5 MB" finds this label in five of the
        // six methods; the Russian one writes the unit in Cyrillic.
        mStrings.put(R.string.label_select_image_smaller_then, "Por favor usa una imagen menor a 5 MB");
        mStrings.put(R.string.label_doc_face_not_detected, "No detectamos una cara en su documento");
        mStrings.put(R.string.label_try_again, "Inténtalo de nuevo");
        mStrings.put(R.string.label_biometric_found_issues, "Lo sentimos, encontramos algunos problemas con tu prueba biométrica");
        mStrings.put(R.string.label_repeat_biometric_test, "Repetir la prueba biométrica");
        mStrings.put(R.string.label_biometric_face_not_detected, "No hemos podido detectar tu cara");
        mStrings.put(R.string.label_make_sure_face_is_visible, "Por favor, inténtalo de nuevo y asegúrate de que tu cara esté visible");
        mStrings.put(R.string.label_this_happened_because, "Esto probablemente sucedió porque tu:");
        // The break falls after the verb, so the first rendered line is "No hiciste" and the
        // second is "2 círculos".
        mStrings.put(R.string.label_did_not_make_circles, "No hiciste\n2 círculos");
        mStrings.put(R.string.label_went_to_fast, "Fuiste\nDemasiado rápido");
        mStrings.put(R.string.label_did_not_look_at_camera, "No miraste a\nLa cámara");
        mStrings.put(R.string.label_something_went_wrong, "Algo salió mal");
        mStrings.put(R.string.label_check_your_internet, "Por favor, comprueba tu conexión a Internet y vuelva a intentarlo");
        mStrings.put(R.string.label_done, "Listo");
        mStrings.put(R.string.label_unsupported_api, "Versión de API no compatible");
        mStrings.put(R.string.label_version_not_supported, "La versión actual de la aplicación no es compatible.");
        mStrings.put(R.string.label_old_mati_agreement, "Al hacer clic en el botón \"Inicio\", aceptas nuestros Términos y condiciones de usuario");
        mStrings.put(R.string.label_user_terms_and_cond, "Términos y condiciones de usuario");
        mStrings.put(R.string.label_verify_me, "Verificarme");
        mStrings.put(R.string.label_unexpected_error, "Lo sentimos, pero ocurrió un error inesperado, por favor intenta nuevamente.");
        mStrings.put(R.string.label_document_step, "Paso de documento");
        mStrings.put(R.string.label_biometric_step, "Paso biométrico");
        // This is the last Spanish entry. The method follows initEnglishStrings id for id, so
        // comparing the two blocks line by line pairs each translation with its English source.
        mStrings.put(R.string.label_finish, "Terminar");
    }

    /**
     * French texts, loaded for FRENCH. This method must put the same 77 ids as initEnglishStrings,
     * or the ids it leaves out keep the previous language's text.
     */
    private static void initFrenchStrings() {
        // Single words here, against two words in English and Spanish for the same ids. This shows
        // how much the length of one id's text can vary from language to language.
        mStrings.put(R.string.label_front_side, "Recto");
        mStrings.put(R.string.label_back_side, "Verso");
        mStrings.put(R.string.label_select_language, "Sélectionnez votre langue");
        mStrings.put(R.string.label_verify_your_identity, "Vérifions votre identité");
        // This sentence uses the typographic ’ while label_mati_user_terms just below uses the
        // ASCII '. French text mixes both characters, as English does.
        mStrings.put(R.string.label_mati_agreement, "En cliquant sur cette case vous acceptez: les conditions de service et l’avis de confidentialité de Mati, et vous acceptez que Mati fasse une utilisation de votre information biométrique conformément à ceux-ci");
        mStrings.put(R.string.label_mati_user_terms, "Conditions d'utilisation de Mati");
        mStrings.put(R.string.label_mati_privacy_notice, "Avis de confidentialité de Mati");
        mStrings.put(R.string.label_start, "Commencer");
        mStrings.put(R.string.label_select_document, "Sélectionner un document");
        mStrings.put(R.string.label_country, "Pays");
        mStrings.put(R.string.label_drivers_license, "Permis de conduire");
        mStrings.put(R.string.label_national_id, "Carte d’identité");
        mStrings.put(R.string.label_passport, "Passeport");
        mStrings.put(R.string.label_proof_of_address, "Justificatif de domicile");
        mStrings.put(R.string.label_select_country_of_document, "Sélectionnez le pays du document");
        mStrings.put(R.string.label_select_state_of_document, "Sélectionnez l'état du document");
        mStrings.put(R.string.label_next, "Continuer");
        mStrings.put(R.string.label_gallery, "Galerie");
        mStrings.put(R.string.label_take_photo, "Prendre une photo");
        mStrings.put(R.string.label_is_photo_clear, "La photo est-elle claire? Pas flou et il n'y a pas de reflets ou de flash");
        mStrings.put(R.string.label_no_retake, "Non, réessayez");
        mStrings.put(R.string.label_yes_picture_is_clear, "Oui, l’image est nette");
        mStrings.put(R.string.label_uploading_your, "Télécharger votre");
        mStrings.put(R.string.label_uploading, "Envoi de votre...");
        mStrings.put(R.string.label_upload_successful, "Livraison réussie");
        mStrings.put(R.string.label_select_country, "Sélectionnez un pays");
        mStrings.put(R.string.label_make_sure_you_own_id, "Prouvez que la pièce d’identité est la vôtre");
        mStrings.put(R.string.label_selfie_step_description, "Vous allez prendre un selfie. Si vous avez des lunettes, veuillez les enlever.");
        mStrings.put(R.string.label_position_your_face_in_center, "Placez votre visage au centre du cadre et prenez un selfie");
        mStrings.put(R.string.label_is_selfie_clear_and_not_blurry, "Votre selfie est-il clair et non flou?");
        mStrings.put(R.string.label_yes_selfie_is_clear, "Oui, le selfie est nette");
        mStrings.put(R.string.label_step_can_take_little_longer, "Cette étape peut prendre plus de temps");
        mStrings.put(R.string.label_ai_now_analyzing_selfie, "Notre IA est en train d'analyser votre vidéo d'étape biométrique");
        mStrings.put(R.string.label_video_step_description, "Vous allez enregistrer une vidéo de vous réalisant deux cercles avec votre nez");
        mStrings.put(R.string.label_make_circles_with_nose, "Réalisez 2 cercles avec votre nez");
        mStrings.put(R.string.label_did_you_make_circles, "Avez-vous réalisé 2 cercles avec votre nez?");
        mStrings.put(R.string.label_yes_i_did_two_circles, "Oui, j’ai réalisé 2 cercles");
        mStrings.put(R.string.label_selfie, "Selfie");
        mStrings.put(R.string.label_video, "Vidéo");
        mStrings.put(R.string.label_uploading_selfie, "Envoi du selfie...");
        mStrings.put(R.string.label_uploading_video, "Envoi de vidéo...");
        mStrings.put(R.string.label_ai_now_analyzing_video, "Notre IA est en train d'analyser votre vidéo d'étape biométrique");
        mStrings.put(R.string.label_you_are_done, "Vous avez terminé!");
        mStrings.put(R.string.label_congrats, "Félicitations! Votre vérification est achevée.");
        mStrings.put(R.string.label_want_to_exit, "Êtes-vous sûr de vouloir quitter?");
        mStrings.put(R.string.label_unsaved_changes, "Vous pouvez continuer à tout moment.");
        mStrings.put(R.string.label_exit, "Sortir");
        mStrings.put(R.string.label_continue_verification, "Continuer la vérification");
        mStrings.put(R.string.label_cannot_access_camera, "Nous ne pouvons pas accéder à votre caméra");
        mStrings.put(R.string.label_allow_access_your_camera, "Veuillez nous permettre d'accéder à votre caméra pour continuer votre vérification");
        mStrings.put(R.string.label_go_to_settings, "Aller aux paramètres");
        mStrings.put(R.string.label_doc_text_not_detected, "Nous ne détectons pas de visage sur votre document");
        mStrings.put(R.string.label_make_sure_picture_is_clear, "S’il vous plaît, essayez à nouveau et assurez-vous que l’image soit nette");
        mStrings.put(R.string.label_large_image_error, "L’image est trop volumineuse");
        mStrings.put(R.string.label_select_image_smaller_then, "S’il vous plaît, utilisez une image de moins de 5 MB");
        mStrings.put(R.string.label_doc_face_not_detected, "Nous ne détectons pas de visage sur votre document");
        mStrings.put(R.string.label_try_again, "Réessayer");
        mStrings.put(R.string.label_biometric_found_issues, "Désolé, nous avons trouvé des problèmes avec votre test biométrique");
        mStrings.put(R.string.label_repeat_biometric_test, "Répéter le test biométrique");
        mStrings.put(R.string.label_biometric_face_not_detected, "Impossible de detecter votre visage");
        mStrings.put(R.string.label_make_sure_face_is_visible, "S’il vous plaît, essayez à nouveau et assurez-vous que votre visage soit visible");
        mStrings.put(R.string.label_this_happened_because, "C'est probablement arrivé parce que vous:");
        // The two-line split puts the verb phrase "N'avez pas fait" on the first line and "2
        // cercles" on the second, with a single \n as in the other languages.
        mStrings.put(R.string.label_did_not_make_circles, "N'avez pas fait\n2 cercles");
        mStrings.put(R.string.label_went_to_fast, "Êtes allé\nTrop vite");
        mStrings.put(R.string.label_did_not_look_at_camera, "N'avez pas regardé\nLa caméra");
        mStrings.put(R.string.label_something_went_wrong, "Une erreur a eu lieu");
        mStrings.put(R.string.label_check_your_internet, "S’il vous plaît, vérifiez votre connexion internet et essayez à nouveau");
        mStrings.put(R.string.label_done, "Terminer");
        mStrings.put(R.string.label_unsupported_api, "Version API non prise en charge");
        mStrings.put(R.string.label_version_not_supported, "La version actuelle de votre application n'est pas pris en charge.");
        mStrings.put(R.string.label_old_mati_agreement, "En cliquant sur le bouton \"Démarrer\", vous acceptez nos Conditions d'utilisation.");
        mStrings.put(R.string.label_user_terms_and_cond, "Conditions d'utilisation");
        mStrings.put(R.string.label_verify_me, "Vérifie-moi");
        mStrings.put(R.string.label_unexpected_error, "Nous sommes désolés, mais une erreur inattendue vient de se produire. Veuillez réessayer.");
        mStrings.put(R.string.label_document_step, "Étape du document");
        mStrings.put(R.string.label_biometric_step, "Étape biométrique");
        // Last French entry, completing the same 77 ids as every other fill method.
        mStrings.put(R.string.label_finish, "Finir");
    }

    /**
     * Portuguese texts, loaded for PORTUGUESE. This method must put the same 77 ids as
     * initEnglishStrings, or the ids it leaves out keep the previous language's text.
     */
    private static void initPortugueseStrings() {
        mStrings.put(R.string.label_front_side, "Parte da frente");
        // This is the same literal as the French label_back_side. Java interns equal string
        // literals, so both puts store one shared String object. Strings are immutable, so sharing
        // it has no effect on either language.
        mStrings.put(R.string.label_back_side, "Verso");
        mStrings.put(R.string.label_select_language, "Selecione o idioma");
        mStrings.put(R.string.label_verify_your_identity, "Vamos verificar sua identidade");
        mStrings.put(R.string.label_mati_agreement, "Ao marcar a caixa de seleção, você concorda com os Termos de Serviço do Usuário da Mati, o Aviso de Privacidade da Mati e com o gerenciamento da Mati de suas informações biométricas");
        mStrings.put(R.string.label_mati_user_terms, "Termos de serviço do usuário de Mati");
        mStrings.put(R.string.label_mati_privacy_notice, "Aviso de privacidade de Mati");
        mStrings.put(R.string.label_start, "Começar");
        mStrings.put(R.string.label_select_document, "Selecionar documento");
        mStrings.put(R.string.label_country, "País");
        mStrings.put(R.string.label_drivers_license, "Carteira de motorista");
        mStrings.put(R.string.label_national_id, "Identidade Nacional");
        mStrings.put(R.string.label_passport, "Passaporte");
        mStrings.put(R.string.label_proof_of_address, "Prova de endereço");
        mStrings.put(R.string.label_select_country_of_document, "Selecione o país do documento");
        mStrings.put(R.string.label_select_state_of_document, "Selecione o estado do documento");
        mStrings.put(R.string.label_next, "Próximo");
        mStrings.put(R.string.label_gallery, "Galeria");
        mStrings.put(R.string.label_take_photo, "Tire uma foto");
        mStrings.put(R.string.label_is_photo_clear, "A foto está clara? Não embaçado e não há reflexos ou flash");
        mStrings.put(R.string.label_no_retake, "Não, refazer");
        mStrings.put(R.string.label_yes_picture_is_clear, "Sim, a imagem está clara");
        mStrings.put(R.string.label_uploading_your, "Envie seu");
        mStrings.put(R.string.label_uploading, "Enviando seu...");
        mStrings.put(R.string.label_upload_successful, "Entrega bem sucedida");
        // The value ends in the Unicode escape for U+200B, a zero-width space. It draws nothing
        // but counts as a character, so the value has length 17, not 16, and equals() against the
        // same words without the escape returns false.
        mStrings.put(R.string.label_select_country, "Selecione o País\u200b");
        mStrings.put(R.string.label_make_sure_you_own_id, "Vamos garantir que é o proprietário do cartão");
        mStrings.put(R.string.label_selfie_step_description, "Nesta etapa, você tirará uma foto de selfie. Se você tiver óculos, tire-os.");
        mStrings.put(R.string.label_position_your_face_in_center, "Posicione o seu rosto no centro da moldura e tire uma selfie");
        mStrings.put(R.string.label_is_selfie_clear_and_not_blurry, "A sua selfie está clara e não embaçada?");
        mStrings.put(R.string.label_yes_selfie_is_clear, "Sim, a selfie é clara");
        mStrings.put(R.string.label_step_can_take_little_longer, "Este passo pode demorar mais");
        mStrings.put(R.string.label_ai_now_analyzing_selfie, "Nosso AI agora está analisando seu vídeo biométrico de etapa");
        mStrings.put(R.string.label_video_step_description, "Neste passo irá filmar um vídeo no qual você faz 2 círculos com o seu nariz");
        mStrings.put(R.string.label_make_circles_with_nose, "Faça 2 círculos com seu nariz");
        mStrings.put(R.string.label_did_you_make_circles, "Fez 2 círculos com o seu nariz?");
        mStrings.put(R.string.label_yes_i_did_two_circles, "Sim, eu fiz 2 círculos");
        mStrings.put(R.string.label_selfie, "Selfie");
        mStrings.put(R.string.label_video, "Vídeo");
        mStrings.put(R.string.label_uploading_selfie, "Envio de selfie...");
        mStrings.put(R.string.label_uploading_video, "Envio de video...");
        mStrings.put(R.string.label_ai_now_analyzing_video, "Nosso AI agora está analisando seu vídeo biométrico de etapa");
        mStrings.put(R.string.label_you_are_done, "Já está!");
        mStrings.put(R.string.label_congrats, "Parabéns! A sua verificação está completa.");
        mStrings.put(R.string.label_want_to_exit, "Você tem certeza que quer sair?");
        mStrings.put(R.string.label_unsaved_changes, "Pode continuar a qualquer momento.");
        mStrings.put(R.string.label_exit, "Saída");
        mStrings.put(R.string.label_continue_verification, "Continue a verificação");
        mStrings.put(R.string.label_cannot_access_camera, "Não podemos acessar sua câmera");
        mStrings.put(R.string.label_allow_access_your_camera, "Por favor, permita-nos acessar sua câmera para continuar seu fluxo de verificação");
        mStrings.put(R.string.label_go_to_settings, "Vá para as configurações");
        mStrings.put(R.string.label_doc_text_not_detected, "Nós não detectamos um rosto no seu documento");
        mStrings.put(R.string.label_make_sure_picture_is_clear, "Por favor, tente novamente e verifique se a imagem está clara");
        mStrings.put(R.string.label_large_image_error, "A imagem é muito grande");
        mStrings.put(R.string.label_select_image_smaller_then, "Por favor selecione uma imagem menor que 5 MB");
        mStrings.put(R.string.label_doc_face_not_detected, "Nós não detectamos um rosto no seu documento");
        mStrings.put(R.string.label_try_again, "Tente novamente");
        mStrings.put(R.string.label_biometric_found_issues, "Desculpe, encontramos alguns problemas com seu teste biométrico");
        mStrings.put(R.string.label_repeat_biometric_test, "Repita o teste biométrico");
        mStrings.put(R.string.label_biometric_face_not_detected, "Nós não fomos capazes de detectar seu rosto");
        mStrings.put(R.string.label_make_sure_face_is_visible, "Por favor, tente novamente e verifique se o seu rosto está visível");
        mStrings.put(R.string.label_this_happened_because, "Isso provavelmente aconteceu porque você:");
        mStrings.put(R.string.label_did_not_make_circles, "Não fez\n2 círculos");
        mStrings.put(R.string.label_went_to_fast, "Foi\nMuito rápido");
        // A single \n splits this into "Ele não olhou para" and "A câmera", keeping the one-break
        // shape shared by these three labels.
        mStrings.put(R.string.label_did_not_look_at_camera, "Ele não olhou para\nA câmera");
        mStrings.put(R.string.label_something_went_wrong, "Algo deu errado");
        mStrings.put(R.string.label_check_your_internet, "Por favor verifique sua conexão com a internet e tente novamente");
        mStrings.put(R.string.label_done, "Feito");
        mStrings.put(R.string.label_unsupported_api, "Versão de API não suportada");
        mStrings.put(R.string.label_version_not_supported, "A versão atual do aplicativo não é suportado.");
        mStrings.put(R.string.label_old_mati_agreement, "Ao clicar no botão \"Iniciar\", você concorda com nossos Termos e Condições do Usuário");
        mStrings.put(R.string.label_user_terms_and_cond, "Termos e Condições do Usuário");
        mStrings.put(R.string.label_verify_me, "Verifique-me");
        mStrings.put(R.string.label_unexpected_error, "Lamentamos, mas ocorreu um erro inesperado. Tente novamente.");
        mStrings.put(R.string.label_document_step, "Etapa do documento");
        mStrings.put(R.string.label_biometric_step, "Etapa biométrica");
        // Last Portuguese entry, completing the same 77 ids as every other fill method.
        mStrings.put(R.string.label_finish, "Terminar");
    }

    /**
     * Russian texts, loaded for RUSSIAN. This method must put the same 77 ids as
     * initEnglishStrings, or the ids it leaves out keep the previous language's text.
     */
    private static void initRussianStrings() {
        // All Cyrillic letters used in this method lie in the Basic Multilingual Plane, so each is
        // one UTF-16 unit and String.length matches the count of visible letters.
        mStrings.put(R.string.label_front_side, "Передняя сторона");
        mStrings.put(R.string.label_back_side, "Задняя сторона");
        mStrings.put(R.string.label_select_language, "Выберите язык");
        mStrings.put(R.string.label_verify_your_identity, "Давайте проверим вашу личность");
        mStrings.put(R.string.label_mati_agreement, "Нажимая на кнопку Начать вы соглашаетесь с: Условиями обслуживания пользователя Mati, Уведомлением о конфиденциальности Mati и тем, что Mati может управлять вашей биометрической информацией");
        mStrings.put(R.string.label_mati_user_terms, "Пользовательское соглашение Mati");
        mStrings.put(R.string.label_mati_privacy_notice, "Уведомление о конфиденциальности Mati");
        mStrings.put(R.string.label_start, "Начать");
        mStrings.put(R.string.label_select_document, "Выберите документ");
        mStrings.put(R.string.label_country, "Страна");
        mStrings.put(R.string.label_drivers_license, "Водительское удостоверение");
        mStrings.put(R.string.label_national_id, "Удостоверение личности");
        mStrings.put(R.string.label_passport, "Заграничный Паспорт");
        mStrings.put(R.string.label_proof_of_address, "Подтверждение адреса");
        mStrings.put(R.string.label_select_country_of_document, "Выберите страну документа");
        mStrings.put(R.string.label_select_state_of_document, "Выберите штат документа");
        mStrings.put(R.string.label_next, "Далее");
        mStrings.put(R.string.label_gallery, "Галерея");
        mStrings.put(R.string.label_take_photo, "Сфотографировать");
        mStrings.put(R.string.label_is_photo_clear, "Фото достаточно четкое? Без размытий и засветов от вспышки?");
        mStrings.put(R.string.label_no_retake, "Нет, переснять");
        mStrings.put(R.string.label_yes_picture_is_clear, "Да, картинка четкая");
        mStrings.put(R.string.label_uploading_your, "Загрузите");
        mStrings.put(R.string.label_uploading, "Загружаем...");
        mStrings.put(R.string.label_upload_successful, "Загружено");
        mStrings.put(R.string.label_select_country, "Выберите страну");
        mStrings.put(R.string.label_make_sure_you_own_id, "Давайте убедимся, что это ваш документ");
        mStrings.put(R.string.label_selfie_step_description, "На этом шаге вы сделаете селфи, если у вас есть очки - пожалуйста, снимите их.");
        mStrings.put(R.string.label_position_your_face_in_center, "Поместите свое лицо в центр рамки и сделайте селфи");
        mStrings.put(R.string.label_is_selfie_clear_and_not_blurry, "Ваше селфи получилось четким, без размытия?");
        mStrings.put(R.string.label_yes_selfie_is_clear, "Да, селфи четкое");
        mStrings.put(R.string.label_step_can_take_little_longer, "Это может занять некоторое время");
        mStrings.put(R.string.label_ai_now_analyzing_selfie, "Наш ИИ анализирует ваше лицо");
        mStrings.put(R.string.label_video_step_description, "На этом шаге вы запишете видео в котором вы сделаете 2 круга носом");
        mStrings.put(R.string.label_make_circles_with_nose, "Сделайте 2 круга носом");
        mStrings.put(R.string.label_did_you_make_circles, "Вы сделали 2 круга носом?");
        // The parenthesised ending gives both gendered verb forms in one fixed string. The table
        // holds a single text per id and has no way to pick a form per user.
        mStrings.put(R.string.label_yes_i_did_two_circles, "Да, я сделал(а) 2 круга");
        mStrings.put(R.string.label_selfie, "Селфи");
        mStrings.put(R.string.label_video, "Видео");
        mStrings.put(R.string.label_uploading_selfie, "Загрузка селфи...");
        mStrings.put(R.string.label_uploading_video, "Загрузка видео...");
        mStrings.put(R.string.label_ai_now_analyzing_video, "Наш ИИ анализирует ваше лицо");
        mStrings.put(R.string.label_you_are_done, "Готово!");
        mStrings.put(R.string.label_congrats, "Поздравляем! Ваша верификация завершена.");
        mStrings.put(R.string.label_want_to_exit, "Вы уверены, что хотите выйти?");
        mStrings.put(R.string.label_unsaved_changes, "Все несохраненные изменения будут удалены.");
        mStrings.put(R.string.label_exit, "Выйти");
        mStrings.put(R.string.label_continue_verification, "Продолжить верификацию");
        mStrings.put(R.string.label_cannot_access_camera, "Мы не можем получить доступ к вашей камере");
        mStrings.put(R.string.label_allow_access_your_camera, "Пожалуйста, разрешите доступ к вашей камере для продолжения верификации");
        mStrings.put(R.string.label_go_to_settings, "Перейдите в настройки");
        mStrings.put(R.string.label_doc_text_not_detected, "Мы не обнаружили лицо на вашем документе");
        mStrings.put(R.string.label_make_sure_picture_is_clear, "Пожалуйста, попробуйте снова и убедитесь, что картинка чёткая");
        mStrings.put(R.string.label_large_image_error, "Изображение слишком большое");
        // The unit is spelled with Cyrillic letters. Although it looks like the Latin letters, it
        // compares unequal to "MB", so a search for the Latin text skips this label.
        mStrings.put(R.string.label_select_image_smaller_then, "Пожалуйста, выберите изображение меньше 5 МБ");
        mStrings.put(R.string.label_doc_face_not_detected, "Мы не обнаружили лицо на вашем документе");
        mStrings.put(R.string.label_try_again, "Попробовать снова");
        mStrings.put(R.string.label_biometric_found_issues, "Извините, мы обнаружили некоторые проблемы в вашем биометрическом тесте");
        mStrings.put(R.string.label_repeat_biometric_test, "Повторить биометрический тест");
        mStrings.put(R.string.label_biometric_face_not_detected, "Мы не смогли обнаружить ваше лицо");
        mStrings.put(R.string.label_make_sure_face_is_visible, "Пожалуйста, попробуйте снова и убедитесь, что ваше лицо возможно обнаружить");
        mStrings.put(R.string.label_this_happened_because, "Возможно это произошло, потому что вы:");
        // A single \n splits the text into "Не сделали" and "2 круга", matching the one-break rule
        // shared by the three labels.
        mStrings.put(R.string.label_did_not_make_circles, "Не сделали\n2 круга");
        mStrings.put(R.string.label_went_to_fast, "Двигались\nСлишком быстро");
        mStrings.put(R.string.label_did_not_look_at_camera, "Не смотрели в\nКамеру");
        mStrings.put(R.string.label_something_went_wrong, "Что-то пошло не так");
        mStrings.put(R.string.label_check_your_internet, "Пожалуйста, проверьте ваше интернет соединение и попробуйте снова");
        mStrings.put(R.string.label_done, "Готово");
        mStrings.put(R.string.label_unsupported_api, "Неподдерживаемая версия API");
        mStrings.put(R.string.label_version_not_supported, "Текущая версия приложения не поддерживается.");
        // The quotation marks here are « and », which need no escaping inside a Java literal,
        // unlike the \" used in the other languages.
        mStrings.put(R.string.label_old_mati_agreement, "Нажимая кнопку «Старт», вы соглашаетесь с нашими Условиями использования.");
        // In Russian, this exact text appears word for word inside label_old_mati_agreement just
        // above. Editing one without the other makes them differ, as in English.
        mStrings.put(R.string.label_user_terms_and_cond, "Условиями использования");
        mStrings.put(R.string.label_verify_me, "Верифицируйте меня");
        mStrings.put(R.string.label_unexpected_error, "К сожалению, произошла непредвиденная ошибка, пожалуйста, попробуйте еще раз.");
        mStrings.put(R.string.label_document_step, "Документ");
        mStrings.put(R.string.label_biometric_step, "Биометрический тест");
        // Last Russian entry, completing the same 77 ids as every other fill method.
        mStrings.put(R.string.label_finish, "Закончить");
    }

    /**
     * Turkish texts, loaded for TURKISH. This method must put the same 77 ids as
     * initEnglishStrings, or the ids it leaves out keep the previous language's text.
     */
    private static void initTurkishStrings() {
        mStrings.put(R.string.label_front_side, "Ön Taraf");
        mStrings.put(R.string.label_back_side, "Arka Taraf");
        mStrings.put(R.string.label_select_language, "Bir Dil Seçin");
        mStrings.put(R.string.label_verify_your_identity, "Kimliğinizi doğrulayalım");
        mStrings.put(R.string.label_mati_agreement, "Kutucuğu işaretleyerek Mati’nin Kullanıcı Hizmet Şartları, Mati’ nin Gizlilik Bildirimi, ve Matinin biometrik bilgilerinizin yönetimini kabul etmiş sayılırsınız.");
        mStrings.put(R.string.label_mati_user_terms, "Kullanıcı Şartlar ve Koşullarımızı");
        mStrings.put(R.string.label_mati_privacy_notice, "Mati'nin Gizlilik Bildirimi");
        mStrings.put(R.string.label_start, "Başla");
        mStrings.put(R.string.label_select_document, "Belge Seç");
        mStrings.put(R.string.label_country, "ülke");
        mStrings.put(R.string.label_drivers_license, "Sürücü Belgesi");
        mStrings.put(R.string.label_national_id, "Kimlik Kartı");
        mStrings.put(R.string.label_passport, "Pasaport");
        mStrings.put(R.string.label_proof_of_address, "Adres Kanıtı");
        mStrings.put(R.string.label_select_country_of_document, "Doküman ülkesini seçin");
        mStrings.put(R.string.label_select_state_of_document, "Dokümanın durumunu seçin");
        // Starts with the dotted capital İ (U+0130). String.toLowerCase on it gives different
        // results under a Turkish locale and under Locale.ROOT, so any case change applied to
        // Turkish texts depends on the locale passed.
        mStrings.put(R.string.label_next, "İleri");
        mStrings.put(R.string.label_gallery, "galeri");
        mStrings.put(R.string.label_take_photo, "Fotoğraf çekmek");
        mStrings.put(R.string.label_is_photo_clear, "Fotoğraf net mi? Bulanık değil ve yansıma veya flaş yok");
        mStrings.put(R.string.label_no_retake, "Hayır, yenile");
        mStrings.put(R.string.label_yes_picture_is_clear, "Evet, resim temiz");
        mStrings.put(R.string.label_uploading_your, "Doğrulama tipi");
        mStrings.put(R.string.label_uploading, "Yükleme...");
        mStrings.put(R.string.label_upload_successful, "Yükleme Başarılı");
        mStrings.put(R.string.label_select_country, "Ülke Seç");
        mStrings.put(R.string.label_make_sure_you_own_id, "Hadi kimliğinizi doğrulayalım");
        mStrings.put(R.string.label_selfie_step_description, "Bu adımda bir selfie fotoğraf çekeceksiniz. Gözlüğün varsa lütfen çıkar.");
        mStrings.put(R.string.label_position_your_face_in_center, "Yüzünüzü çerçevenin ortasına yerleştirin ve bir selfie çekin");
        mStrings.put(R.string.label_is_selfie_clear_and_not_blurry, "Sizin selfie açık ve bulanık değil mi?");
        mStrings.put(R.string.label_yes_selfie_is_clear, "Evet, selfie temiz");
        mStrings.put(R.string.label_step_can_take_little_longer, "Bu adım bazen biraz daha uzun sürebilir");
        mStrings.put(R.string.label_ai_now_analyzing_selfie, "AI'miz artık biyometrik adım videonuzu analiz ediyor");
        mStrings.put(R.string.label_video_step_description, "Bu adımda burnunuzla 2 daire çizerek video kaydedeceksiniz");
        mStrings.put(R.string.label_make_circles_with_nose, "Burnunla 2 tane daire çiz");
        mStrings.put(R.string.label_did_you_make_circles, "Burnunuzla 2 tane daire çizdiniz mi?");
        mStrings.put(R.string.label_yes_i_did_two_circles, "Evet, 2 daire çizdim");
        mStrings.put(R.string.label_selfie, "Selfie");
        mStrings.put(R.string.label_video, "Video");
        // Here a space comes before the three dots, unlike the upload texts of the other
        // languages. The same form appears in label_uploading_video.
        mStrings.put(R.string.label_uploading_selfie, "Selfie yükleniyor ...");
        mStrings.put(R.string.label_uploading_video, "Video yükleniyor ...");
        mStrings.put(R.string.label_ai_now_analyzing_video, "AI'miz artık biyometrik adım videonuzu analiz ediyor");
        mStrings.put(R.string.label_you_are_done, "Tamamladınız!");
        mStrings.put(R.string.label_congrats, "Tebrikler! Doğrulamayı tamamladınız");
        mStrings.put(R.string.label_want_to_exit, "Çıkmak istediğine emin misin?");
        mStrings.put(R.string.label_unsaved_changes, "Tüm kaydedilmemiş değişiklikler kaydedilmeyecek.");
        mStrings.put(R.string.label_exit, "Çıkış");
        mStrings.put(R.string.label_continue_verification, "Doğrulamaya Devam Et");
        mStrings.put(R.string.label_cannot_access_camera, "Kameranıza erişemiyoruz");
        mStrings.put(R.string.label_allow_access_your_camera, "Lütfen doğrulama akışınıza devam etmek için kameranıza erişmemize izin verin");
        mStrings.put(R.string.label_go_to_settings, "Ayarlara git");
        mStrings.put(R.string.label_doc_text_not_detected, "Belgede herhangi bir yüz tespit edemedik");
        mStrings.put(R.string.label_make_sure_picture_is_clear, "Lütfen tekrar deneyin ve fotoğrafın net olduğundan emin olun");
        mStrings.put(R.string.label_large_image_error, "Fotoğrafın boyutu çok büyük");
        mStrings.put(R.string.label_select_image_smaller_then, "Lütfen 5 MB dan daha küçük bir fotoğraf seçin");
        mStrings.put(R.string.label_doc_face_not_detected, "Belgede herhangi bir yüz tespit edemedik");
        mStrings.put(R.string.label_try_again, "Yeniden Dene");
        mStrings.put(R.string.label_biometric_found_issues, "Üzgünüz, biyometrik testinizde bazı sorunlar tespit ettik");
        mStrings.put(R.string.label_repeat_biometric_test, "Biyometrik testi tekrarlayın");
        mStrings.put(R.string.label_biometric_face_not_detected, "Yüzünü tespit edemedik");
        mStrings.put(R.string.label_make_sure_face_is_visible, "Lütfen tekrar deneyin ve yüzünüzün görünür olduğundan emin olun");
        mStrings.put(R.string.label_this_happened_because, "Bu muhtemelen oldu çünkü sen:");
        // The line break sits at a different word than in the other languages, but each of these
        // three labels still holds exactly one \n.
        mStrings.put(R.string.label_did_not_make_circles, "2 Çember\nçizmemek");
        mStrings.put(R.string.label_went_to_fast, "Çok hızlı\nhareket etmek");
        mStrings.put(R.string.label_did_not_look_at_camera, "Kameraya\nbakmamak");
        mStrings.put(R.string.label_something_went_wrong, "Bir şeyler yanlış gitti");
        mStrings.put(R.string.label_check_your_internet, "Lütfen internet bağlantınızı kontrol edin ve tekrar deneyin");
        mStrings.put(R.string.label_done, "Bitir");
        mStrings.put(R.string.label_unsupported_api, "Desteklenmeyen API Sürümü");
        mStrings.put(R.string.label_version_not_supported, "Uygulama geçerli sürümü desteklenmiyor.");
        mStrings.put(R.string.label_old_mati_agreement, "\"Başlat\" düğmesini tıklayarak Kullanıcı Şartlar ve Koşullarımızı kabul etmiş olursunuz.");
        // This text also appears word for word inside label_old_mati_agreement just above, and it
        // is identical to the Turkish label_mati_user_terms. Editing any one of the three leaves
        // the others unchanged.
        mStrings.put(R.string.label_user_terms_and_cond, "Kullanıcı Şartlar ve Koşullarımızı");
        mStrings.put(R.string.label_verify_me, "Beni doğrulayın");
        mStrings.put(R.string.label_unexpected_error, "Maalesef beklenmedik bir hata oluştu, lütfen tekrar deneyin.");
        mStrings.put(R.string.label_document_step, "Belge Adımı");
        mStrings.put(R.string.label_biometric_step, "Biyometrik Adım");
        // This is the last Turkish entry and the end of the table. After this method runs, every
        // one of the 77 ids holds Turkish text until the next updateLanguage call.
        mStrings.put(R.string.label_finish, "Bitirmek");
    }
}
