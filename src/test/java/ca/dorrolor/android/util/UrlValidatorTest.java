/*
 * Tests pin down UrlValidator.isAllowedUrl as a host allowlist: a required subdomain label before
 * each registered domain, a refused path prefix, and refusal of input without a scheme.
 */
package ca.dorrolor.android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlValidatorTest {
    @Test
    public void onlyTheThreeRegisteredDomainsAreAllowed() {
        assertTrue(UrlValidator.isAllowedUrl("https://app.telecare.example/"));
        assertTrue(UrlValidator.isAllowedUrl("http://portal.clinicvendor.example"));
        // The registered domain sits inside this host but is not its suffix, so it must fail.
        assertFalse(UrlValidator.isAllowedUrl("https://telecare.example.evil.example/"));
        assertFalse(UrlValidator.isAllowedUrl("https://localhost/"));
    }

    @Test
    public void subdomainMustBePresentAndNotIgnored() {
        // A bare registered domain, with no label before it, is refused.
        assertFalse(UrlValidator.isAllowedUrl("https://telecare.example/"));
        assertFalse(UrlValidator.isAllowedUrl("https://www.telecare.example/"));
        assertFalse(UrlValidator.isAllowedUrl("https://support.telecarehealth.example/"));
        // Only the label next to the registered domain counts.
        assertTrue(UrlValidator.isAllowedUrl("https://www.app.telecare.example/"));
        // Here the label next to the domain is www, so app further left does not help.
        assertFalse(UrlValidator.isAllowedUrl("https://app.www.telecare.example/"));
    }

    @Test
    public void directoryPathsAreExcludedByPrefix() {
        assertFalse(UrlValidator.isAllowedUrl("https://app.telecare.example/directory"));
        // The match is on the raw path prefix, not on whole segments, so directoryx fails too.
        assertFalse(UrlValidator.isAllowedUrl("https://app.telecare.example/directoryx"));
        assertTrue(UrlValidator.isAllowedUrl("https://app.telecare.example/patient/directory"));
    }

    @Test
    public void malformedUrlsAreRejected() {
        assertFalse(UrlValidator.isAllowedUrl(""));
        assertFalse(UrlValidator.isAllowedUrl("app.telecare.example/no-scheme"));
    }
}
