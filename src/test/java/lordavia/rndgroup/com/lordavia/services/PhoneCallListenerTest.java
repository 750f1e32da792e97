/*
 * Tests the call filter the guard service registers with the TelephonyManager. The
 * PhoneCallListener's private telephonyService is swapped by reflection for a proxy that records
 * each method name called on it and returns true. setUp puts one allowed contact, 555, into
 * Utils.contacts and creates StephenStotch, whose listener the shadow TelephonyManager then holds.
 * Tests drive call states through the shadow and check which calls reached the proxy and which
 * activity was started.
 */
package lordavia.rndgroup.com.lordavia.services;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import lordavia.rndgroup.com.lordavia.ContactUnit;
import lordavia.rndgroup.com.lordavia.ContactsBook;
import lordavia.rndgroup.com.lordavia.Utils;
import lordavia.rndgroup.com.lordavia.tools.AnalyticsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls while the guard runs: its PhoneCallListener, registered with the TelephonyManager, filters them. */
@RunWith(PhoneCallListenerTest.Runner.class)
public class PhoneCallListenerTest {

    /** Leaves the app's own copy of the hidden ITelephony (with endCall) to the test's class path. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // The exclusion is added on top of the configuration from super, so all other
            // instrumentation settings stay as Robolectric chose them.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
        }
    }

    /**
     * Names of the ITelephony methods the listener invoked, in call order; the tests compare it
     * with a whole list.
     */
    private final List<String> telephonyCalls = new ArrayList<>();
    private AnalyticsApplication app;
    private TelephonyManager telephonyManager;

    @Before
    public void setUp() throws Exception {
        app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        ContactsBook book = new ContactsBook();
        book.setEnabled(true);
        // The only allowed number is 555; a ring from any other number is expected to be ended.
        book.getBasicContacts().add(new ContactUnit("Mum", "555", "basic", "mother_contact"));
        Utils.contacts = book;
        // Creating the guard is what puts its listener on the TelephonyManager; the listener's
        // allowed numbers come from the book set just above.
        Robolectric.buildService(StephenStotch.class).create();

        telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The field is private, so setAccessible is needed before it can be replaced.
        Field telephonyService = PhoneCallListener.class.getDeclaredField("telephonyService");
        telephonyService.setAccessible(true);
        // Using ITelephony's own class loader makes the proxy implement the same ITelephony class
        // the field is declared with; a proxy of a copy from another loader would be rejected by
        // Field.set.
        telephonyService.set(shadowOf(telephonyManager).getListener(), Proxy.newProxyInstance(ITelephony.class.getClassLoader(),
                new Class[]{ITelephony.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        telephonyCalls.add(method.getName());
                        // true fits endCall's boolean result; any other method called would also
                        // get true.
                        return true;
                    }
                }));
    }

    @Test
    public void callFromANonContactIsEndedWhileCallsToContactsAreOn() {
        // A ring from 999, which is not in the book, makes the listener call endCall exactly once.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "999");
        assertEquals(Arrays.asList("endCall"), telephonyCalls);

        telephonyCalls.clear();
        // A ring from the contact's number 555 causes no telephony call.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        assertTrue(telephonyCalls.isEmpty());
    }

    @Test
    public void callIsLeftAloneWhenTheHiddenTelephonyIsNotThere() throws Exception {
        Field telephonyService = PhoneCallListener.class.getDeclaredField("telephonyService");
        telephonyService.setAccessible(true);
        // A null telephonyService means the hidden interface is not available; the test passes
        // only if the ring then causes neither a proxy call nor an exception.
        telephonyService.set(shadowOf(telephonyManager).getListener(), null);
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_RINGING, "999");
        assertTrue(telephonyCalls.isEmpty());
    }

    @Test
    public void endOfAnAllowedCallReturnsToTheApp() {
        // The shadow hands listeners no number outside RINGING; the system hands the one in the call.
        shadowOf(telephonyManager).getListener().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "555");
        // Going IDLE after an OFFHOOK call with the contact is expected to start a HOME-category
        // activity.
        shadowOf(telephonyManager).setCallState(TelephonyManager.CALL_STATE_IDLE, null);

        // getNextStartedActivity gives null when nothing was started, so a missing start fails
        // here with a NullPointerException rather than a failed assertion.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertTrue(back.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(telephonyCalls.isEmpty());
    }
}
