/*
 * Supplies canned native-ad JSON responses for test runs, in a video set, an image set and a
 * combined set of all six. isTestMode decides on each call whether a test ad applies, which can
 * happen only when Configuration reports debug mode and a random draw falls under
 * Configuration.testAdsPercent. getRandomTestAd then picks one response uniformly from the set
 * chosen by Configuration.testAdsVideos and Configuration.testAdsImages. No state is kept between
 * calls: each call reads Configuration afresh and draws new random numbers, so two calls in a row
 * can give different answers.
 */
package com.nordenor.android.sdk.nativeads;

import com.nordenor.android.sdk.Configuration;

import java.util.Random;

/**
 * Holds only static constants and package-private static helpers, so it is used through its static
 * members alone and code outside this package cannot call the helpers.
 */
public final class NativeTestAds {

    /**
     * Three responses, bannerId 60001 to 60003 with placementId 90001 to 90003, each with a
     * one-element "videos" array, so any pick from here carries a video. Each string is one JSON
     * object; the line breaks and spaces inside "beacons" are ordinary JSON whitespace and leave
     * the parsed value unchanged. Each response has one impression beacon and one click beacon,
     * and their query strings repeat the banner and placement ids of the body.
     */
    private static final String[] videoAds = {
            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60001&p=90001&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60001&p=90001&\"\n" +
                    "    }],\"bannerId\":60001,\"placementId\":90001,\"title\":\"Test title 1 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 1 video: With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Go to advertizer\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"http://cdn.example/files/5/445/1021/1463638702142889555.jpg\"}],\"videos\":[{\"width\":128,\"height\":128,\"url\":\"https://appnext-a.akamaihd.net/banner/video/video-143309-15_o.mp4\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60002&p=90002&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60002&p=90002&\"\n" +
                    "    }],\"bannerId\":60002,\"placementId\":90002,\"title\":\"Test title 2 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 2 video: Casino full With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"http://www.madmonkeyhostels.com/wp-content/uploads/2017/05/Placeholder-Image-400x250.jpg?fd3260\"}],\"videos\":[{\"width\":128,\"height\":128,\"url\":\"https://appnext-a.akamaihd.net/banner/video/video-238559-30_o.mp4\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60003&p=90003&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60003&p=90003&\"\n" +
                    "    }],\"bannerId\":60003,\"placementId\":90003,\"title\":\"Test title 3 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 3 video: Casino small With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install it\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"https://i.ytimg.com/vi/xjodBEJpA-Q/hqdefault.jpg\"}],\"videos\":[{\"width\":128,\"height\":128,\"url\":\"https://appnext-a.akamaihd.net/banner/video/video-238559-15.mp4\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",
    };

    /**
     * Three image-only responses, bannerId 60004 to 60006 with placementId 90004 to 90006. The
     * first omits the "videos" key entirely, while the other two send an empty "videos" array, so
     * these cover both the absent-key form and the empty-array form of a response without video.
     */
    private static final String[] imageAds = {
            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60004&p=90004&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60004&p=90004&\"\n" +
                    "    }],\"bannerId\":60004,\"placementId\":90004,\"title\":\"Test title 1 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 1 image: Tam tam ta ram With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Go to advertizer\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"https://news.nationalgeographic.com/content/dam/news/2016/10/08/drill-monkey-waq/drill-monkey-01.jpg\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60005&p=90005&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60005&p=90005&\"\n" +
                    "    }],\"bannerId\":60005,\"placementId\":90005,\"title\":\"Test title 2 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 2 image: Casino full With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"https://i.ytimg.com/vi/Ea1Meg6cQ_Q/maxresdefault.jpg\"}],\"videos\":[],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60006&p=90006&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60006&p=90006&\"\n" +
                    "    }],\"bannerId\":60006,\"placementId\":90006,\"title\":\"Test title 3 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 3 image: Casino small With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install it\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"http://www.ripleys.com/wp-content/uploads/2017/05/ChunkyMonkeyProfile.jpg\"}],\"videos\":[],\"clickUrl\":\"https://www.google.com.ua/\"}",
    };

    /**
     * All six responses: the three video entries followed by the three image entries, with text
     * identical to videoAds and imageAds. The strings are written out again rather than
     * referenced, so a change to one test ad has to be made in both places to keep the sets in
     * step. Each entry also fills title, description, ctaText, advertiser, a rating of 4.0, one
     * 128 by 128 icon, one 1200 by 627 image and clickUrl. A pick from here is video or image with
     * equal odds, three of each out of six.
     */
    private static final String[] mixedAds = {
            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60001&p=90001&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60001&p=90001&\"\n" +
                    "    }],\"bannerId\":60001,\"placementId\":90001,\"title\":\"Test title 1 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 1 video: With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Go to advertizer\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"http://cdn.example/files/5/445/1021/1463638702142889555.jpg\"}],\"videos\":[{\"width\":128,\"height\":128,\"url\":\"https://appnext-a.akamaihd.net/banner/video/video-143309-15_o.mp4\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60002&p=90002&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60002&p=90002&\"\n" +
                    "    }],\"bannerId\":60002,\"placementId\":90002,\"title\":\"Test title 2 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 2 video: Casino full With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"http://www.madmonkeyhostels.com/wp-content/uploads/2017/05/Placeholder-Image-400x250.jpg?fd3260\"}],\"videos\":[{\"width\":128,\"height\":128,\"url\":\"https://appnext-a.akamaihd.net/banner/video/video-238559-30_o.mp4\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60003&p=90003&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60003&p=90003&\"\n" +
                    "    }],\"bannerId\":60003,\"placementId\":90003,\"title\":\"Test title 3 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 3 video: Casino small With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install it\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"https://i.ytimg.com/vi/xjodBEJpA-Q/hqdefault.jpg\"}],\"videos\":[{\"width\":128,\"height\":128,\"url\":\"https://appnext-a.akamaihd.net/banner/video/video-238559-15.mp4\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60004&p=90004&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60004&p=90004&\"\n" +
                    "    }],\"bannerId\":60004,\"placementId\":90004,\"title\":\"Test title 1 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 1 image: Tam tam ta ram With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Go to advertizer\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"https://news.nationalgeographic.com/content/dam/news/2016/10/08/drill-monkey-waq/drill-monkey-01.jpg\"}],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60005&p=90005&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60005&p=90005&\"\n" +
                    "    }],\"bannerId\":60005,\"placementId\":90005,\"title\":\"Test title 2 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 2 image: Casino full With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"https://i.ytimg.com/vi/Ea1Meg6cQ_Q/maxresdefault.jpg\"}],\"videos\":[],\"clickUrl\":\"https://www.google.com.ua/\"}",

            "{\"type\":\"native\",\"version\":\"1.0\",\"beacons\":[{\n" +
                    "        \"type\": \"impression\",\n" +
                    "        \"url\": \"http://ads.example/impression.gif?b=60006&p=90006&ch\"\n" +
                    "    }, {\n" +
                    "        \"type\": \"click\",\n" +
                    "        \"url\": \"http://ads.example/click.gif?b=60006&p=90006&\"\n" +
                    "    }],\"bannerId\":60006,\"placementId\":90006,\"title\":\"Test title 3 With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"description\":\"Test description 3 image: Casino small With a King Korg derived synth engine the Electribe features a 24 voice synth engine for 16 parts, each part also has an insert effect and then there’s a final Master Effect buss too.\",\"ctaText\":\"Install it\",\"advertiser\":\"Sample Native\",\"rating\":4.0,\"icons\":[{\"width\":128,\"height\":128,\"url\":\"http://cdn.example/files/5/445/1021/du3Dme6ovCo.jpg\"}],\"images\":[{\"width\":1200,\"height\":627,\"url\":\"http://www.ripleys.com/wp-content/uploads/2017/05/ChunkyMonkeyProfile.jpg\"}],\"videos\":[],\"clickUrl\":\"https://www.google.com.ua/\"}",
    };

    /**
     * Returns true only when both conditions hold. The && short-circuits, so outside debug mode no
     * random number is drawn and the result is always false. In debug mode the result comes from a
     * fresh draw each time, so repeated calls can disagree; keep the first result if a single
     * answer is needed.
     */
    static boolean isTestMode() {
        return Configuration.isDebug() && isTestAdSampled();
    }

    /**
     * Draws Math.random(), which lies in [0, 1), and compares it with testAdsPercent, so the
     * setting acts as a fraction rather than a percent. At 0 or less nothing is sampled, at 0.25
     * about one call in four is sampled, and at 1.0 or more every call is sampled because the draw
     * never reaches 1. A value written as a whole percent, such as 25, would therefore select
     * every call.
     */
    private static boolean isTestAdSampled() {
        return Math.random() < Configuration.testAdsPercent;
    }

    /**
     * Chooses the pool from the two flags and returns one of its strings, each equally likely.
     * Example: testAdsVideos true and testAdsImages false gives videoAds, a draw from 0 to 2, and
     * one of bannerIds 60001 to 60003. With both flags true, mixedAds is used with a draw from 0
     * to 5. The returned string is the shared constant itself; Java strings are immutable, so
     * callers cannot alter the pool.
     */
    static String getRandomTestAd() {
        // Set to exactly one of the three constant arrays by the branches below; none of them is
        // ever null, so the length read further down cannot fail.
        String[] ads;
        // Only an exclusive choice narrows the pool; the other combinations fall through to the
        // mixed set.
        if (Configuration.testAdsVideos && !Configuration.testAdsImages) {
            // Videos only: each of the three candidates carries a one-element videos array.
            ads = videoAds;
        } else if (!Configuration.testAdsVideos && Configuration.testAdsImages) {
            ads = imageAds;
        } else {
            ads = mixedAds;
        }
        // nextInt(bound) returns 0 to bound - 1 and throws IllegalArgumentException for a bound of
        // zero or less, so every pool must keep at least one entry. A new Random is created on
        // each call; with 3 entries, each index comes up with a probability of one third.
        int rnd = new Random().nextInt(ads.length);
        // The index is always in range because it was drawn against this same array's length.
        return ads[rnd];
    }
}
