package io.github.lanvenex.security.patterns;

import static org.junit.jupiter.api.Assertions.*;

import io.github.lanvenex.security.license.LicenseCategory;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DefaultLicenseDatabaseFacadeTest {

    private final DefaultLicenseDatabaseFacade facade = new DefaultLicenseDatabaseFacade();

    @Test
    void namesAndTextsMapToSpdxIds() {
        assertEquals("Apache-2.0", facade.normalizeLicenseName("  Apache 2.0 "));
        assertEquals("GPL-3.0", facade.normalizeLicenseName("GPLv3"));
        assertEquals("EPL-2.0", facade.normalizeLicenseName("Eclipse Public License - v 2.0"));
        // A recognised name followed by extra text still maps to its id.
        assertEquals("Apache-2.0", facade.normalizeLicenseName("Apache License, Version 2.0 (custom)"));
        assertEquals("UNKNOWN", facade.normalizeLicenseName("Nothing Known Here"));
        // Blank and null input both give the string UNKNOWN rather than null.
        assertEquals("UNKNOWN", facade.normalizeLicenseName(" "));
        assertEquals("UNKNOWN", facade.normalizeLicenseName(null));
        // SPDX ids in any case, and the longest alias inside a longer name
        assertEquals("GPL-2.0", facade.normalizeLicenseName("GPL-2.0"));
        assertEquals("Apache-2.0", facade.normalizeLicenseName("apache-2.0"));
        assertEquals("LGPL-3.0", facade.normalizeLicenseName("LGPL v3.0 or later"));
        assertEquals("AGPL-3.0", facade.normalizeLicenseName("AGPL v3 or later"));

        assertEquals("Apache-2.0", facade.identifyLicenseFromText("Licensed under the Apache License, Version 2.0"));
        assertEquals("MIT", facade.identifyLicenseFromText("Permission is hereby granted, free of charge,\nto any person (MIT)"));
        assertEquals("GPL-3.0", facade.identifyLicenseFromText("GNU GENERAL PUBLIC LICENSE\n  Version 3, 29 June 2007"));
        assertEquals("LGPL-2.1", facade.identifyLicenseFromText("GNU LESSER GENERAL PUBLIC LICENSE\nVersion 2.1"));
        // A license text that also mentions GPL version 2 is still identified as LGPL-2.1.
        assertEquals("LGPL-2.1", facade.identifyLicenseFromText("GNU LESSER GENERAL PUBLIC LICENSE\nVersion 2.1, February 1999\n"
            + "...so that they refer to the ordinary GNU General Public License, version 2, instead of to this License."));
        assertEquals("BSD-3-Clause", facade.identifyLicenseFromText("BSD 3-Clause License"));
        assertEquals("EPL-1.0", facade.identifyLicenseFromText("Eclipse Public License - v 1.0"));
        // Unlike normalizeLicenseName, an unrecognised or blank text gives null.
        assertNull(facade.identifyLicenseFromText("All rights reserved"));
        assertNull(facade.identifyLicenseFromText(" "));
    }

    @Test
    void metadataCompatibilityAndStats() {
        assertEquals(LicenseCategory.NETWORK_COPYLEFT, facade.getCategory("AGPL-3.0"));
        // For an id outside the database, the category falls back to UNKNOWN and the name falls
        // back to the id itself.
        assertEquals(LicenseCategory.UNKNOWN, facade.getCategory("Custom"));
        assertEquals("Mozilla Public License 2.0", facade.getLicenseName("MPL-2.0"));
        assertEquals("Custom", facade.getLicenseName("Custom"));
        assertTrue(facade.isOsiApproved("CDDL-1.0"));
        // OSI approval and FSF libre status are checked separately and can disagree, as with
        // CDDL-1.0 and CC0-1.0 here.
        assertFalse(facade.isFsfLibre("CDDL-1.0"));
        assertFalse(facade.isOsiApproved("CC0-1.0"));
        assertTrue(facade.isFsfLibre("CC0-1.0"));
        assertFalse(facade.isOsiApproved("Custom"));

        assertTrue(facade.isCompatible("MIT", "Apache-2.0"));
        // The order of the arguments matters: GPL-3.0 with MIT is compatible, and Apache-2.0 with
        // GPL-2.0 is not.
        assertTrue(facade.isCompatible("GPL-3.0", "MIT"));
        assertFalse(facade.isCompatible("EPL-2.0", "Apache-2.0"));
        assertFalse(facade.isCompatible("Apache-2.0", "GPL-2.0"));

        // Clearing the returned id set does not change the statistics, which still count 17
        // licences.
        facade.getAllSpdxIds().clear();
        LicenseDatabaseFacade.DatabaseStats stats = facade.getStats();
        assertEquals(17, stats.getTotalLicenses());
        assertEquals(14, stats.getOsiApproved());
        // 5 + 6 + 2 + 1 + 2 + 1 = 17, matching the total. UNKNOWN is present with 0.
        assertEquals(Map.of(LicenseCategory.PERMISSIVE, 5, LicenseCategory.WEAK_COPYLEFT, 6,
            LicenseCategory.STRONG_COPYLEFT, 2, LicenseCategory.NETWORK_COPYLEFT, 1, LicenseCategory.PUBLIC_DOMAIN, 2,
            LicenseCategory.PROPRIETARY, 1, LicenseCategory.UNKNOWN, 0), stats.getLicensesByCategory());
    }
}
