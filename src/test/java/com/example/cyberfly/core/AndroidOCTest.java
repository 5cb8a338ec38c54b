/*
 * Unit tests of AndroidOC.onProcessAuthForm, using a service made by Robolectric and a fixed
 * request for alice/secret. They cover two things: how a form's options are filled from the
 * request, and when repeated forms make the client cancel and record an authFailure message. Each
 * case uses a fresh client, because the client remembers the forms it has already answered.
 */
package com.example.cyberfly.core;

import static org.infradead.libopenconnect.LibOpenConnect.OC_FORM_OPT_IGNORE;
import static org.infradead.libopenconnect.LibOpenConnect.OC_FORM_OPT_PASSWORD;
import static org.infradead.libopenconnect.LibOpenConnect.OC_FORM_OPT_SELECT;
import static org.infradead.libopenconnect.LibOpenConnect.OC_FORM_OPT_TEXT;
import static org.infradead.libopenconnect.LibOpenConnect.OC_FORM_RESULT_CANCELLED;
import static org.infradead.libopenconnect.LibOpenConnect.OC_FORM_RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.cyberfly.service.OpenConnectVpnService;

import org.infradead.libopenconnect.LibOpenConnect.AuthForm;
import org.infradead.libopenconnect.LibOpenConnect.FormChoice;
import org.infradead.libopenconnect.LibOpenConnect.FormOpt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** AndroidOC's answers to the library's auth forms. */
@RunWith(RobolectricTestRunner.class)
public class AndroidOCTest {

    /**
     * A new client each time, so the form counts of one case do not carry into another.
     */
    private static AndroidOC client() {
        OpenConnectVpnService service = Robolectric.buildService(OpenConnectVpnService.class).create().get();
        LoginRequest request = new LoginRequest("https://vpn.test", "alice", "secret", null);
        return new AndroidOC(new VpnSession(1, request, service), request, 1);
    }

    /**
     * Adds an option with the given type, flags and named choices to form, and returns it so the
     * test can read its value afterwards.
     */
    private static FormOpt option(AuthForm form, int type, int flags, String... choices) {
        FormOpt option = new FormOpt();
        option.type = type;
        option.flags = flags;
        for (String name : choices) {
            FormChoice choice = new FormChoice();
            choice.name = name;
            option.choices.add(choice);
        }
        form.opts.add(option);
        return option;
    }

    /**
     * A form whose only set field is the error message.
     */
    private static AuthForm form(String error) {
        AuthForm form = new AuthForm();
        form.error = error;
        return form;
    }

    @Test
    public void fillsTheFormFromTheRequest() {
        AuthForm form = new AuthForm();
        form.authgroupOpt = option(form, OC_FORM_OPT_SELECT, 0, "group-a", "group-b");
        // 5 is past the two choices, yet the test expects the first one, "group-a", to be chosen.
        form.authgroupSelection = 5;
        FormOpt user = option(form, OC_FORM_OPT_TEXT, 0);
        FormOpt password = option(form, OC_FORM_OPT_PASSWORD, 0);
        FormOpt ignored = option(form, OC_FORM_OPT_TEXT, OC_FORM_OPT_IGNORE);

        assertEquals(OC_FORM_RESULT_OK, client().onProcessAuthForm(form));
        assertEquals("group-a", form.authgroupOpt.value);
        assertEquals("alice", user.value);
        assertEquals("secret", password.value);
        // An option flagged OC_FORM_OPT_IGNORE is left unanswered.
        assertNull(ignored.value);
    }

    @Test
    public void cancelsWhenTheServerKeepsAsking() {
        AndroidOC repeated = client();
        AuthForm first = form(null);
        option(first, OC_FORM_OPT_PASSWORD, 0);
        assertEquals(OC_FORM_RESULT_OK, repeated.onProcessAuthForm(first));
        // The same password form answered a second time is cancelled, and the fixed credential
        // message is recorded.
        assertEquals(OC_FORM_RESULT_CANCELLED, repeated.onProcessAuthForm(first));
        assertEquals("用户名或密码错误，或套餐已到期", repeated.authFailure());

        // An error on the first form is not a rejection; on a later one it is.
        AndroidOC rejected = client();
        assertEquals(OC_FORM_RESULT_OK, rejected.onProcessAuthForm(form("Please log in")));
        assertEquals(OC_FORM_RESULT_CANCELLED, rejected.onProcessAuthForm(form(" Login failed. ")));
        // The recorded failure is the server's message with its spaces trimmed.
        assertEquals("Login failed.", rejected.authFailure());

        AndroidOC looping = client();
        // Three error-free forms are accepted; the fourth is cancelled with the looping message.
        for (int i = 0; i < 3; i++) {
            assertEquals(OC_FORM_RESULT_OK, looping.onProcessAuthForm(new AuthForm()));
        }
        assertEquals(OC_FORM_RESULT_CANCELLED, looping.onProcessAuthForm(new AuthForm()));
        assertEquals("服务器反复要求填写登录表单，已停止重试", looping.authFailure());
    }
}
