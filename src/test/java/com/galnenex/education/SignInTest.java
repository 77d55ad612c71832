/*
 * Walks the sign-in flow screen by screen: onboarding, login by mobile number, sign-up for unknown
 * numbers, the OTP check, and category choice for paid plans. Each screen is started on its own
 * with the intent the previous screen produced, as read by nextStarted, so the chain is checked
 * link by link without a real task stack. The stub server records what each request did on its
 * user records (otp, token, name, chosen categories), and the tests assert on those fields as well
 * as on toasts and started intents. Tests that close a screen during a request build it through an
 * ActivityController so they can drive its lifecycle by hand.
 */
package com.galnenex.education;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.galnenex.education.activity.CategorySelectionActivity;
import com.galnenex.education.activity.LoginActivity;
import com.galnenex.education.activity.MainActivity;
import com.galnenex.education.activity.OnboardingActivity;
import com.galnenex.education.activity.OtpVerificationActivity;
import com.galnenex.education.activity.SignUpActivity;
import com.galnenex.education.ui.OtpView;
import com.galnenex.education.util.PreferenceManager;

import lmsstub.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends AppTestBase {

    /**
     * Builds an intent carrying the number under the mobile extra, the key the login, sign-up and
     * OTP screens pass between each other in the assertions below.
     */
    private static Intent intentWith(Class<?> type, String mobile) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("mobile", mobile);
    }

    /**
     * Starts a fresh login screen, types the number and taps Get OTP. The caller reads the outcome
     * from the returned activity.
     */
    private LoginActivity loginWith(String number) {
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.etMobileNumber)).setText(number);
        login.findViewById(R.id.btnGetOtp).performClick();
        return login;
    }

    /**
     * Starts the OTP screen for the number, fills in the code view and taps Verify.
     */
    private OtpVerificationActivity enterOtp(String mobile, String otp) {
        OtpVerificationActivity screen = start(OtpVerificationActivity.class, intentWith(OtpVerificationActivity.class, mobile));
        ((OtpView) screen.findViewById(R.id.otpView)).setText(otp);
        screen.findViewById(R.id.btnVerify).performClick();
        return screen;
    }

    @Test
    public void firstStartShowsOnboardingAndSkipOpensLogin() {
        OnboardingActivity start = start(OnboardingActivity.class, null);
        ViewPager2 pager = start.findViewById(R.id.viewPager);
        // There are three onboarding pages. Next moves one page and stays on the screen; Skip
        // opens login while the onboarding activity keeps running.
        assertEquals(3, pager.getAdapter().getItemCount());
        start.findViewById(R.id.btnNext).performClick();
        assertEquals(1, pager.getCurrentItem());
        start.findViewById(R.id.btnSkip).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        assertFalse(start.isFinishing());
    }

    @Test
    public void newUserSignsUpVerifiesAndLandsOnMainThenStartsThereAgain() {
        OnboardingActivity first = start(OnboardingActivity.class, null);
        first.findViewById(R.id.btnSkip).performClick();
        LoginActivity login = start(LoginActivity.class, nextStarted(first));
        ((EditText) login.findViewById(R.id.etMobileNumber)).setText("9000000009");
        login.findViewById(R.id.btnGetOtp).performClick();
        SignUpActivity signUp = start(SignUpActivity.class, nextStarted(login));
        ((EditText) signUp.findViewById(R.id.etName)).setText("Neha Singh");
        signUp.findViewById(R.id.btnSignUp).performClick();
        OtpVerificationActivity otp = start(OtpVerificationActivity.class, nextStarted(signUp));
        ((OtpView) otp.findViewById(R.id.otpView)).setText(server.user("9000000009").otp);
        otp.findViewById(R.id.btnVerify).performClick();
        MainActivity main = start(MainActivity.class, nextStarted(otp));
        View home = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.navigation_home)).getView();
        assertEquals("Hello, Neha Singh", text(home, R.id.tvUserName));

        // Starting onboarding a second time finds the saved session and forwards straight to main.
        OnboardingActivity again = start(OnboardingActivity.class, null);
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void nextOnLastPageOpensLogin() {
        OnboardingActivity start = start(OnboardingActivity.class, null);
        ((ViewPager2) start.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        start.findViewById(R.id.btnNext).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(start).getComponent().getClassName());
    }

    @Test
    public void startGoesToMainWhenSignedIn() {
        signIn(ASHA);
        OnboardingActivity start = start(OnboardingActivity.class, null);
        assertEquals(MainActivity.class.getName(), nextStarted(start).getComponent().getClassName());
        // When a session already exists, onboarding finishes itself after forwarding, unlike the
        // Skip case.
        assertTrue(start.isFinishing());
    }

    @Test
    public void registeredNumberGetsOtpScreen() {
        // A registered number makes login request an OTP from the server, forward the number and
        // finish.
        LoginActivity login = loginWith(ASHA);
        Intent next = nextStarted(login);
        assertEquals(OtpVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ASHA, next.getStringExtra("mobile"));
        assertNotNull(server.user(ASHA).otp);
        assertTrue(login.isFinishing());
    }

    @Test
    public void unregisteredNumberGoesToSignUp() {
        // An unknown number goes to sign-up carrying the number, and login stays open.
        LoginActivity login = loginWith("9000000001");
        Intent next = nextStarted(login);
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9000000001", next.getStringExtra("mobile"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void closingLoginWhileItsRequestRunsDropsTheDialogAndTheReply() {
        StubServer.User asha = server.user(ASHA);
        // Built through a controller so the screen can be paused, stopped and destroyed while its
        // OTP request is in flight. Destroying it must dismiss the loading dialog. The server
        // still handles the request, which shows up as the otp being set, but the reply must not
        // start the next screen.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.etMobileNumber)).setText(ASHA);
        login.findViewById(R.id.btnGetOtp).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        controller.pause().stop().destroy();
        assertFalse(loading.isShowing());
        waitFor(() -> asha.otp != null);
        idleAwhile();
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void shortNumberIsRefusedWithoutRequest() {
        // Five digits fail the local check, so a toast appears and no request reaches the server,
        // leaving the user's otp unset.
        LoginActivity login = loginWith("98765");
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(server.user(ASHA).otp);
    }

    @Test
    public void unreachableServerShowsNetworkError() {
        // With the server stopped, the request fails and the toast starts with Network error. No
        // screen is started.
        server.stop();
        LoginActivity login = loginWith(ASHA);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network error"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signUpRegistersAndOpensOtp() {
        // The number from the intent fills in the mobile field. Submitting with a name registers
        // the user and makes the server issue an OTP.
        SignUpActivity signUp = start(SignUpActivity.class, intentWith(SignUpActivity.class, "9000000002"));
        assertEquals("9000000002", ((EditText) signUp.findViewById(R.id.etMobile)).getText().toString());
        ((EditText) signUp.findViewById(R.id.etName)).setText("Neha Singh");
        signUp.findViewById(R.id.btnSignUp).performClick();
        Intent next = nextStarted(signUp);
        assertEquals(OtpVerificationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("9000000002", next.getStringExtra("mobile"));
        assertEquals("Neha Singh", server.user("9000000002").name);
        assertNotNull(server.user("9000000002").otp);
    }

    @Test
    public void signUpChecksFieldsAndActivationCodeIsRefused() {
        // Checks run in order: an empty name, then a five-digit number, each refused locally with
        // its own toast. Then a valid form with an activation code the server rejects shows the
        // server's message and registers nobody.
        SignUpActivity signUp = start(SignUpActivity.class, null);
        ((EditText) signUp.findViewById(R.id.etMobile)).setText("9000000003");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());

        ((EditText) signUp.findViewById(R.id.etName)).setText("Neha");
        ((EditText) signUp.findViewById(R.id.etMobile)).setText("90000");
        signUp.findViewById(R.id.btnSignUp).performClick();
        assertEquals("Please enter a valid mobile number", ShadowToast.getTextOfLatestToast());

        ((EditText) signUp.findViewById(R.id.etMobile)).setText("9000000003");
        ((EditText) signUp.findViewById(R.id.etActivationCode)).setText("KEY-1234");
        signUp.findViewById(R.id.btnSignUp).performClick();
        waitFor(() -> "Invalid activation code".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.user("9000000003"));
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }

    @Test
    public void wrongOtpShowsServerMessage() {
        // The stored code and the typed code differ, so the server's error text is shown in a
        // toast and no session is saved.
        server.user(ASHA).otp = "1234";
        OtpVerificationActivity screen = enterOtp(ASHA, "4321");
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(new PreferenceManager(screen).isLoggedIn());
    }

    @Test
    public void shortOtpIsRefused() {
        // Two digits are refused before any request is made.
        enterOtp(ASHA, "12");
        assertEquals("Please enter the 4-digit OTP", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rightOtpSavesSessionAndOpensMain() {
        // A matching code saves the server's token, the name and the number, and opens main in a
        // cleared task.
        server.user(ASHA).otp = "1234";
        OtpVerificationActivity screen = enterOtp(ASHA, "1234");
        Intent next = nextStarted(screen);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        PreferenceManager prefs = new PreferenceManager(screen);
        assertEquals(server.user(ASHA).token, prefs.getApiToken());
        assertEquals("Asha Rao", prefs.getUserName());
        assertEquals(ASHA, prefs.getUserMobile());
    }

    @Test
    public void resendPostsLoginAgain() {
        // The subtitle includes the number. Resend posts login again, which makes the server set
        // an otp.
        OtpVerificationActivity screen = start(OtpVerificationActivity.class, intentWith(OtpVerificationActivity.class, ASHA));
        assertTrue(((TextView) screen.findViewById(R.id.txtOtpSubtitle)).getText().toString().contains(ASHA));
        screen.findViewById(R.id.btnResend).performClick();
        waitFor(() -> server.user(ASHA).otp != null);
    }

    @Test
    public void paidPlanLeadsToCategorySelectionThenMain() {
        StubServer.User asha = server.user(ASHA);
        asha.planId = 1; // a verified Starter plan: two categories
        asha.otp = "1234";
        Intent next = nextStarted(enterOtp(ASHA, "1234"));
        assertEquals(CategorySelectionActivity.class.getName(), next.getComponent().getClassName());
        // The limit handed to the selection screen follows the plan.
        assertEquals(2, next.getIntExtra("selection_limit", 0));

        CategorySelectionActivity select = start(CategorySelectionActivity.class, next);
        RecyclerView rv = select.findViewById(R.id.rvCategories);
        // Waits for all five categories and for at least four bound rows, because the taps below
        // use child views 0 and 3.
        waitFor(() -> rv.getAdapter().getItemCount() == 5 && rv.getChildCount() > 3);
        rv.getChildAt(0).performClick();
        // The looper is idled after each tap so that each selection is handled before the next
        // tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        rv.getChildAt(3).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming sends the two picks, categories 1 and 4, to the server and opens main.
        select.findViewById(R.id.btnConfirm).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(select).getComponent().getClassName());
        assertTrue(asha.selectedCategories.contains(1));
        assertTrue(asha.selectedCategories.contains(4));
    }
}
