/*
 * Checks AbtoPhone's account and configuration layer through the phone, app and helpers of
 * SipTestBase, under an AbtoApplication. It covers registering against the test service and a
 * registrar that does not resolve. It also covers how addAccount turns its arguments into a SIP
 * profile, and that every configuration setter persists so a fresh AbtoPhoneCfg reads the values
 * back. The last test checks that the platform shutdown broadcast unregisters, ends the call and
 * stops the process.
 */
package org.welrivel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Process;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.welrivel.api.SipProfile;
import org.welrivel.utils.PreferencesWrapper;
import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;

@RunWith(RobolectricTestRunner.class)
@Config(application = AbtoApplication.class)
public class AbtoPhoneAccountTest extends SipTestBase {

    /**
     * Records each registration callback as text with the account id, plus the status code for
     * failures, so tests can look for exact entries.
     */
    private void listenRegistration() {
        phone.setRegistrationStateListener(new OnRegistrationListener() {
            public void onRegistered(long acc) { events.add("registered " + acc); }
            public void onUnRegistered(long acc) { events.add("unregistered " + acc); }
            public void onRegistrationFailed(long acc, int code, String text) { events.add("failed " + acc + " " + code); }
        });
    }

    @Test
    public void initializeAndRegister() throws Exception {
        // The initialize result is already recorded before the test body runs, and it is the only
        // event so far.
        assertEquals(List.of("init SUCCESS"), events);
        assertTrue(phone.isActive());
        listenRegistration();
        long acc = register("100");
        assertTrue(events.contains("registered " + acc));
        assertTrue(phone.getConfig().isAccountRegistered(acc));

        // A registrar that does not resolve fails; the new account replaced the old one.
        long other = phone.getConfig().addAccount("sip.nowhere.example", "200", "pw", null, "B", 300, false);
        phone.register();
        idle(0);
        // An unresolved registrar is reported with status 408.
        assertTrue(events.contains("failed " + other + " 408"));
        assertEquals(List.of(other), phone.getCurrentMultiAccountId());
        assertFalse(phone.getConfig().isAccountRegistered(other));
    }

    @Test
    public void addAccountBuildsTheRow() {
        AbtoPhoneCfg cfg = phone.getConfig();
        // TLS is chosen before the account is added, which turns the account and registrar URIs
        // into sips: ones.
        cfg.setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.TLS);
        long id = cfg.addAccount("sip.example.org:5061", "proxy.example.org", "a b", "pw", "", "Ann", 600, true);
        SipProfile acc = cfg.getAccount(id);
        // The space in the user name is escaped as %20 in the URI, while getAccountUserName
        // returns it unescaped.
        assertEquals("<sips:a%20b@sip.example.org:5061>", cfg.getAccountCallURL(id));
        assertEquals("sips:sip.example.org:5061", acc.reg_uri);
        // The proxy still gets a plain sip: prefix under TLS.
        assertEquals("sip:proxy.example.org", acc.proxies[0]);
        assertEquals("a b", cfg.getAccountUserName(id));
        assertEquals("pw", acc.data);
        assertEquals("sip.example.org:5061", cfg.getAccountDomain(id));
        assertEquals(600, cfg.getAccountExpire(id));
        assertEquals("Ann", cfg.getAccountDisplayName(id));
        // A domain with a space in it is refused with INVALID_ID instead of a row.
        assertEquals(SipProfile.INVALID_ID, cfg.addAccount("not a domain", "u", "p", null, "", 300, false));
    }

    @Test
    public void configReadsBackWhatWasSet() {
        AbtoPhoneCfg cfg = phone.getConfig();
        // 5060 is the port before any port is set.
        assertEquals(5060, cfg.getSipPort());
        cfg.setSignallingTransport(AbtoPhoneCfg.SignalingTransportType.TCP);
        cfg.setSipPort(5070);
        cfg.setRtpPort(4010);
        cfg.setUserAgent("UA 1");
        cfg.setSTUNEnabled(true);
        cfg.setSTUNServer("stun.example");
        cfg.setICEEnabled(true);
        cfg.setTURNEnabled(true);
        cfg.setTURNServer("turn.example");
        cfg.setTURNUsername("tu");
        cfg.setTURNPassword("tp");
        cfg.setTLSMethod(AbtoPhoneCfg.TLSMethod.TLSV1_METHOD);
        cfg.setTLSVerifyServer(true);
        cfg.setTLSServerName("tls.example");
        cfg.setTLSCAListFile("/ca.pem");
        cfg.setUseSRTP(true);
        cfg.setUseZRTP(true);
        cfg.setRegisterTimeout(4000);
        cfg.setHangupTimeout(3000);
        cfg.setKeepAliveInterval(AbtoPhoneCfg.SignalingTransportType.TCP, 33);
        cfg.setDTMFmode(AbtoPhoneCfg.DTMF_MODE.INFO);
        cfg.setVideoCallEnabled(true);
        cfg.setVideoQualityMode(AbtoPhoneCfg.VIDEO_QUALITY_MODE.VIDEO_MODE_1280_720);
        cfg.enableRingbacktone(false);
        cfg.setRingtone("content://r1");
        cfg.setRingtone("<sip:100@h.example>", "content://r2");
        cfg.setCodecPriority(Codec.PCMU, (short) 200);
        cfg.setNetworkSelected(NetworkType.WIFI, false);

        // A new AbtoPhoneCfg on the same application sees every value set above, so each setter
        // must write through and not only change the first object's fields.
        AbtoPhoneCfg again = new AbtoPhoneCfg(app);
        assertTrue(again.isInitialized());
        assertEquals(AbtoPhoneCfg.SignalingTransportType.TCP, again.getSignalingTransport());
        assertEquals(5070, again.getSipPort());
        assertEquals(4010, again.getRtpPort());
        assertEquals("UA 1", again.getUserAgent());
        assertTrue(again.isSTUNEnabled() && again.isICEEnabled() && again.isTURNEnabled());
        assertEquals("stun.example turn.example tu tp", again.getSTUNServer() + " " + again.getTURNServer()
                + " " + again.getTURNUsername() + " " + again.getTURNPassword());
        assertEquals(AbtoPhoneCfg.TLSMethod.TLSV1_METHOD, again.getTLSMethod());
        assertTrue(again.isTLSVerifyServer());
        assertEquals("tls.example /ca.pem", again.getTLSServerName() + " " + again.getTLSCAListFile());
        assertTrue(again.isUseSRTP() && again.isUseZRTP());
        assertEquals(4000, again.getRegisterTimeout());
        assertEquals(3000, again.getHangupTimeout());
        assertEquals(33, again.getKeepAliveInterval(AbtoPhoneCfg.SignalingTransportType.TCP));
        assertEquals(AbtoPhoneCfg.DTMF_MODE.INFO, again.getDTMFmode());
        assertTrue(again.isVideoCallEnabled());
        assertEquals(AbtoPhoneCfg.VIDEO_QUALITY_MODE.VIDEO_MODE_1280_720, again.getVideoQualityMode());
        assertFalse(again.isRingbackToneEnabled());
        assertEquals("content://r1", again.getRingtone());
        assertEquals("content://r2", again.getRingtone("sip:100@h.example"));
        assertEquals("content://r1", again.getRingtone("200"));
        // PCMU's priority, set to 200, is read back under CODEC_WB, while GSM, which was never
        // set, returns the supplied default of 7.
        assertEquals(200, again.getCodecPriority(Codec.PCMU, AbtoPhoneCfg.CODEC_WB, (short) 0));
        assertEquals(7, again.getCodecPriority(Codec.GSM, AbtoPhoneCfg.CODEC_NB, (short) 7));
        assertFalse(again.isNetworkSelected(NetworkType.WIFI));
        // Deselecting WIFI leaves MOBILE selected.
        assertTrue(again.isNetworkSelected(NetworkType.MOBILE));
    }

    @Test
    public void shutdownUnregistersAndDestroys() throws Exception {
        listenRegistration();
        long acc = register("100");
        connectedCall(acc, "200");
        phone.setCallDisconnectedListener((contact, id, code) -> events.add("disconnected " + code));

        // The platform shutdown broadcast drives the whole teardown checked below.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle(0);
        assertTrue(events.contains("unregistered " + acc));
        // The connected call set up above ends with status 503.
        assertTrue(events.contains("disconnected 503"));
        assertFalse(phone.getConfig().getAccount(acc).active);
        assertFalse(phone.isActive());
        assertTrue(new PreferencesWrapper(app).getPreferenceBooleanValue("has_been_quit"));
        // ShadowProcess records that the app's own process was killed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
