package ca.dorrolor.android.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class UrlValidator {
    private final static Set<String> allowedDomains = new HashSet<String>(Arrays.asList(
            "telecare.example",
            "telecarehealth.example",
            "clinicvendor.example"
    ));

    private final static Set<String> ignoredSubdomains = new HashSet<String>(Arrays.asList(
            "support",
            "www"
    ));

    private final static String[] excludedPaths = new String[] {
            "/directory"
    };

    /**
     * Returns null for hosts with fewer than two labels, which no allowed domain matches.
     */
    private static String getRegisteredDomain(URL url) {
        String[] domainParts = splitHost(url);
        int domainLength = domainParts.length;

        if(domainLength < 2)
            return null;

        String tld = domainParts[domainLength - 1];
        String rootDomain = domainParts[domainLength - 2];

        return rootDomain + "." + tld;
    }

    public static boolean isAllowedUrl(String url) {
        try {
            URL parsedUrl = new URL(url);

            if(!hasAllowedDomain(parsedUrl))
                return false;

            if(!isSubdomainAllowed(parsedUrl))
                return false;

            if(!isPathAllowed(parsedUrl))
                return false;

            return true;
        } catch(MalformedURLException err) {
            return false;
        }
    }

    /**
     * Only the label directly left of the registered domain is checked, so for
     * a.b.telecare.example it is "b".
     */
    private static String getSubdomain(URL url) {
        String[] domainParts = splitHost(url);
        int length = domainParts.length;

        if(length < 3)
            return null;

        return domainParts[length - 3];
    }

    private static String[] splitHost(URL url) {
        return url.getHost().split("\\.");
    }

    private static boolean hasAllowedDomain(URL url) {
        String domain = getRegisteredDomain(url);
        return allowedDomains.contains(domain);
    }

    private static boolean isSubdomainAllowed(URL url) {
        String subdomain = getSubdomain(url);
        return subdomain != null && !ignoredSubdomains.contains(subdomain);
    }

    private static boolean isPathAllowed(URL url) {
        String path = url.getPath();
        for(String excluded : excludedPaths) {
            // Matching is a plain prefix test, so /directoryfoo is excluded as well.
            if(path.startsWith(excluded))
                return false;
        }

        return true;
    }
}
