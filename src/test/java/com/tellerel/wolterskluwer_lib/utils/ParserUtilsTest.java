/*
 * Feeds ParserUtils.getAuthorizeCode a minimal SOAP envelope whose only content is a ws_ret_code.
 * It checks that the code object returned carries the number
 * DialogUtils.INCORRECT_DATE_AUTHENTICATION.
 */
package com.tellerel.wolterskluwer_lib.utils;

import static org.junit.Assert.assertEquals;

import com.tellerel.IPLD.IPLDTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(IPLDTestRunner.class)
public class ParserUtilsTest {

    /** An incorrect-date reply (3006) is a refusal with its own dialog (40), not the success code (25). */
    @Test
    public void incorrectDateReplyIsARefusal() {
        String reply = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><r xmlns:a=\"urn:a\">"
                + "<a:ws_ret_code>3006</a:ws_ret_code></r></s:Body></s:Envelope>";
        assertEquals(DialogUtils.INCORRECT_DATE_AUTHENTICATION, ParserUtils.getAuthorizeCode(reply).getNum());
    }
}
