package com.ibm.cbt_bidt_3_5_5.slight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TokenRequestTest {

    @Test
    void requestIsParsedDecodedAndWrittenBackSorted() {
        // as a keyring file has it: URL-encoded values, the first colon ends the type
        TokenRequest r = new TokenRequest(
                "pkcs12:FRIENDLY_NAME=auth&DIGEST=Ux%2F8%3D&FILE_PATH=C%3A%5Ckeys%5Ca+b.p12&=x&junk");
        assertEquals("pkcs12", r.type);
        assertEquals(3, r.params.size());
        assertEquals("Ux/8=", r.params.get(TokenParam.DIGEST.toString()));
        assertEquals("C:\\keys\\a b.p12", r.getPath());
        assertEquals("pkcs12:DIGEST=Ux%2F8%3D&FILE_PATH=C%3A%5Ckeys%5Ca+b.p12&FRIENDLY_NAME=auth",
                     r.toString());
        assertEquals(r.params, new TokenRequest(r.toString()).params);

        // a value added by the program is encoded on the way back
        r.params.put(TokenParam.LOGON.toString(), "p&w=1");
        assertEquals("p&w=1", new TokenRequest(r.toString()).params.get("LOGON"));

        // without a colon the whole text is the type
        r = new TokenRequest("mscapi");
        assertEquals("mscapi", r.type);
        assertNull(r.getPath());
        assertEquals("mscapi:", r.toString());

        r = new TokenRequest("pkcs12", "FILE_PATH=%2Fk%2Fa.p12");
        assertEquals("/k/a.p12", r.getPath());
    }
}
