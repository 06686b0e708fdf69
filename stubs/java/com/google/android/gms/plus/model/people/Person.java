package com.google.android.gms.plus.model.people;

/**
 * Stand-in for Google sign-in's Person (not the real Google+ API): the profile of a device
 * account, which has no picture.
 */
public final class Person {

    private final String id;
    private final Name name;
    private final Image image = new Image();

    public Person(String id, String givenName, String familyName) {
        this.id = id;
        this.name = new Name(givenName, familyName);
    }

    public String getId() {
        return id;
    }

    public Name getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    /**
     * The person's names; the family name may be null.
     */
    public static final class Name {

        private final String givenName;
        private final String familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }

    /**
     * The person's picture; a device account has none, so there is no URL.
     */
    public static final class Image {

        public String getUrl() {
            return null;
        }
    }
}
