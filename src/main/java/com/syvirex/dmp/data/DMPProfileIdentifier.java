/*
 * Holds a three-part customer.group.profile identifier. It is parsed from and printed as
 * dot-separated text, and two identifiers are equal only when all three parts match.
 */
package com.syvirex.dmp.data;

import java.util.Objects;

public class DMPProfileIdentifier {
    String custId;
    String groupId;
    String profileId;

    public DMPProfileIdentifier(String cid, String gid, String pid) {
        this.custId = cid;
        this.groupId = gid;
        this.profileId = pid;
    }

    public static DMPProfileIdentifier profileIdentifierFromString(String profileId) {
        // Splits on a literal dot. "a.b.c" gives (a, b, c), while "a.b" or "a.b.c.d" gives null.
        // Trailing empty parts are dropped, so "a.b." also gives null.
        String[] components = profileId.split("\\.");
        if(components.length != 3) return null;
        return new DMPProfileIdentifier(components[0], components[1], components[2]);
    }

    @Override
    public String toString() {
        return String.format("%s.%s.%s", custId, groupId, profileId);
    }

    public String getCustId() {
        return custId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getProfileId() {
        return profileId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DMPProfileIdentifier that = (DMPProfileIdentifier) o;
        return custId.equals(that.custId) &&
                groupId.equals(that.groupId) &&
                profileId.equals(that.profileId);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal identifiers share a hash
        // code.
        return Objects.hash(custId, groupId, profileId);
    }
}
