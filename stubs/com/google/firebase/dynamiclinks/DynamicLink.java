// Stand-in for Firebase Dynamic Links (not served here): long links built from the parameters, short links from a hash of them.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds links locally: buildDynamicLink joins the prefix, link and Android and social parameters
 * into a query string, and buildShortDynamicLink returns the prefix plus eight base-62 characters
 * from that long link's SHA-256 digest, whereas Firebase's library asks the Firebase service over
 * the network for the short link. Equal parameters thus always give the same short link, and a
 * missing link or prefix fails the short-link task with IllegalStateException.
 */
public class DynamicLink {
    private static final String DIGITS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private final Uri uri;

    private DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static class Builder {
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;
        private Uri longLink;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        /** The long link: the one given to setLongLink, or one built from the parameters. */
        public DynamicLink buildDynamicLink() {
            if (longLink != null) return new DynamicLink(longLink);
            StringBuilder s = new StringBuilder(prefix()).append("/?link=").append(encode(link));
            if (androidParameters != null) {
                s.append("&apn=").append(Uri.encode(androidParameters.packageName));
                if (androidParameters.minimumVersion != null) s.append("&amv=").append(androidParameters.minimumVersion);
            }
            if (socialMetaTagParameters != null) {
                if (socialMetaTagParameters.title != null) s.append("&st=").append(encode(socialMetaTagParameters.title));
                if (socialMetaTagParameters.imageUrl != null) s.append("&si=").append(encode(socialMetaTagParameters.imageUrl));
            }
            return new DynamicLink(Uri.parse(s.toString()));
        }

        /** A short link <prefix>/<8 base-62 digits of a SHA-256 of the long link>. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            try {
                String longText = buildDynamicLink().getUri().toString();
                // The first eight digest bytes become a long with its sign bit cleared, so each
                // remainder falls in 0..61; digits fill the code least significant first.
                long hash = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256")
                        .digest(longText.getBytes(StandardCharsets.UTF_8))).getLong() & Long.MAX_VALUE;
                char[] code = new char[8];
                for (int i = 0; i < code.length; i++, hash /= DIGITS.length()) {
                    code[i] = DIGITS.charAt((int) (hash % DIGITS.length()));
                }
                Uri shortLink = Uri.parse(prefix() + "/" + new String(code));
                ShortDynamicLink result = () -> shortLink;
                return Tasks.forResult(result);
            } catch (IllegalStateException | NoSuchAlgorithmException e) {
                return Tasks.forException(e);
            }
        }

        private String prefix() {
            if (domainUriPrefix != null) return domainUriPrefix.replaceAll("/+$", "");
            if (longLink != null) return longLink.getScheme() + "://" + longLink.getAuthority();
            throw new IllegalStateException("No domain URI prefix was set.");
        }

        private static String encode(Object value) {
            if (value == null) throw new IllegalStateException("No link was set.");
            return Uri.encode(value.toString());
        }
    }

    public static class AndroidParameters {
        final String packageName;
        final Integer minimumVersion;

        private AndroidParameters(String packageName, Integer minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private final String packageName;
            private Integer minimumVersion;

            public Builder(String packageName) {
                this.packageName = packageName;
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final Uri imageUrl;

        private SocialMetaTagParameters(String title, Uri imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private Uri imageUrl;

            public Builder() {
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, imageUrl);
            }
        }
    }
}
