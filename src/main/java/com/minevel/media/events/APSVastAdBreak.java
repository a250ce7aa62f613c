/*
 * Represents one ad break. During onPreload it fetches VAST XML from URLs or takes already parsed
 * root nodes, follows wrapper chains, and splits the inline ads into a pod and a buffet. During
 * onTrigger, linear breaks turn the pod into media units, each backed by units built from the
 * buffet, and insert them into the player's playlist; nonlinear breaks turn the pod into banner
 * overlays instead. The ads and buffet fields written by onPreload are what onTrigger reads, so
 * preload must succeed first, and onUnload later removes the units whose sourceAdBreak is this
 * break. Breaks are built by copying a template break and applying a Gson-parsed configuration
 * dictionary.
 */
package com.minevel.media.events;

import android.graphics.Bitmap;

import com.minevel.media.APSMediaBuilder;
import com.minevel.media.APSMediaPlayer;
import com.minevel.media.APSMediaTrackableObject;
import com.minevel.media.APSMediaTrackingEvents;
import com.minevel.overlaycontrollers.APSMediaPlayerSkipOverlayController;
import com.minevel.utilities.GetImageAsync;
import com.minevel.utilities.VPUtilities;
import com.minevel.vast.APSVASTAdNode;
import com.minevel.vast.APSVASTCreativeNode;
import com.minevel.vast.APSVASTIconNode;
import com.minevel.vast.APSVASTInLineNode;
import com.minevel.vast.APSVASTLinearNode;
import com.minevel.vast.APSVASTMediaFileNode;
import com.minevel.vast.APSVASTNonLinearAdsNode;
import com.minevel.vast.APSVASTNonLinearNode;
import com.minevel.vast.APSVASTRootNode;
import com.minevel.vast.APSVASTWrapperNode;
import com.minevel.vast.APSVASTXMLNode;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * The public configuration fields below are read directly by the unit and overlay builders further
 * down. Constructor defaults apply until copyAdBreak or configureFromDictionary overwrite them.
 */
@SuppressWarnings({"unused", "unchecked", "ThrowableResultOfMethodCallIgnored"})
public class APSVastAdBreak extends APSMediaEvent {

    /**
     *The metadata dictionary will be merged with created media units.
     */
    public HashMap<String,Object> metadata;

    // Banner bounds in pixels. overlaysForNonlinearsInInlineNodes uses their ratio as the target
    // aspect ratio, 320/50 = 6.4 by default, and clamps overlay size to them unless stretching is
    // on.
    public int bannerMaxSizeWidth;
    public int bannerMaxSizeHeight;

    //KV-P properties
    public boolean followWrappers;
    // When false, onPreload keeps at most one pod ad according to multipleAdsConflictsPolicy.
    // generateAdBreaks sets both this and followWrappers to true for every break it builds, and
    // followWrappers decides whether onPreload passes a wrapper list, which is the only way
    // wrapper ads get fetched.
    public boolean allowMultipleAds;
    // When non-null, adsForURLWithWrappers writes this to the JVM-wide http.agent system property
    // before each fetch, so it also applies to every later HTTP connection in the process.
    public String userAgent;
    // Copied onto every unit built by unitsForLinearsInInlineNodesWithBuffet as its debug flag,
    // fallback units included.
    public boolean debugMode;

    //Break properties
    public APSMediaBuilder.APSResolvMultipleAdsConflictsBy multipleAdsConflictsPolicy;
    // Handed to APSVASTRootNode.getAdsWithFallback to decide which ads of a response form the pod;
    // the ads it leaves out become buffet ads.
    public APSVASTRootNode.APSAdPodFallback adPodFallbackStrategy;

    //Video ad properties
    public APSMediaBuilder.APSWebviewDismissedAction afterVideoAdTapped=APSMediaBuilder.APSWebviewDismissedAction.APSDoNothingOnWebviewDismiss;
    // Ordered by priority: the first type that any of a linear's media files carry wins. The
    // videoMimeTypes configuration key replaces the whole list, and the list must not be null when
    // units are built.
    public ArrayList<String> prefferedVideoMimeTypes;
    // The controls display and its parameters are set on every ad unit built from a linear.
    public APSMediaUnit.APSMediaControlsDisplay controlsDisplayForAds;
    public HashMap<String,Object> controlsParametersForAds;

    //Icon properties
    public float defaultIconHeightPercentage;
    // Copied to each icon overlay's fadeInDuration.
    public float iconFadeInDuration;

    //Countdown properties
    public boolean showCountdown;
    // These countdown settings become a text overlay on each ad unit, but only while showCountdown
    // is true. Width and height are always passed; text, font, size and color are left out of the
    // overlay parameters while null.
    public APSMediaOverlay.APSMediaOverlayPosition countdownPosition;
    public APSMediaOverlay.APSMediaOverlayPosition nextMediaCountdownPosition;
    public String countdownWidth;
    public String countdownHeight;
    public String countdownText;
    public String countdownFont;
    public String countdownSize;
    public String countdownColor;

    //Skip button properties
    public APSMediaOverlay.APSMediaOverlayPosition skipButtonPosition;
    // A value of -1 means no skip button unless the linear carries its own skipoffset attribute.
    // Any other value becomes the skip overlay's defaultOffset for linears without one.
    public int defaultSkipOffset;
    // Radius, padding and progress position are always passed to the skip overlay, whereas the
    // text and color fields below are passed only when non-null.
    public int skipButtonBorderRadius;
    public String skipButtonText;
    public String skipButtonTextColor;
    public String skipButtonWidth;
    public String skipButtonHeight;
    public String skipButtonBackgroundColor;
    public String skipButtonBorderColor;
    public String skipButtonProgressCircleColor;
    public String skipButtonProgressCircleTextColor;
    public String skipButtonProgressCircleTrackColor;
    // Where the progress indicator sits on the skip button. Configuration maps left and right, and
    // any other string hides it.
    public APSMediaPlayerSkipOverlayController.APSSkipOverlayProgressPosition skipButtonProgressPosition;
    public int skipButtonPadding;

    //Pre - mid - postroll specific properties
    public ArrayList<String> defaultAdBreakPositions;
    // True for mid-roll and nonlinear breaks whose configuration entry has no offset string, as
    // set by generateAdBreaks.
    public boolean isDynamicAdBreak;

    //Overlay specific properties
    public int defaultBannerAdBreakDuration;
    // When true, banner overlays take exactly the maximum size; otherwise each side is the smaller
    // of the nonlinear's declared size and the maximum.
    public boolean stretchBannersToMaxSize;
    public APSMediaOverlay.APSMediaOverlayPosition bannerPosition;
    public float bannerFadeInDuration;
    // Together with the ad's own closable flag from AdParameters, this decides whether banner
    // overlays get close-button parameters.
    public boolean showBannerCloseButton;
    // Optional close-button image, downloaded synchronously in configureFromDictionary.
    // copyAdBreak assigns the same bitmap object to copies of this break.
    public Bitmap bannerCloseButtonImage;
    public String bannerCloseButtonBackgroundColor;
    public String bannerCloseButtonXColor;
    public String bannerCloseButtonProgressColor;
    public String bannerCloseButtonTrackColor;
    public int bannerCloseButtonSize;
    public int bannerCloseButtonOffsetX;
    public int bannerCloseButtonOffsetY;
    // Size, both alphas and both offsets are always passed to a shown close button; the colors are
    // passed only when non-null.
    public float bannerCloseButtonInitialAlpha;
    public float bannerCloseButtonFinalAlpha;
    // Passed as the close button's activationOffset. configureFromDictionary writes it from
    // banners.skipOffset and then from closeButton.activationOffset, so the latter wins when both
    // are given.
    public int bannerSkipOffset;

    // Passed as dismissAction to both image and html banner overlays.
    public APSMediaBuilder.APSWebviewDismissedAction afterBannerTapped=APSMediaBuilder.APSWebviewDismissedAction.APSDoNothingOnWebviewDismiss;
    // Raw offset string from the configuration entry. It is set only for mid-roll and nonlinear
    // breaks and is copied into each banner overlay's aps_vast_adbreak_offset metadata.
    public String adOffset;

    // The three content kinds produce linear media units in onTrigger, while APSVASTNonLinear
    // produces banner overlays.
    public enum APSVASTConfigurationOptions {
        APSVASTPreContent,
        APSVASTPostContent,
        APSVASTMidContent,
        APSVASTNonLinear
    }
    public APSVASTConfigurationOptions type;
    // Each entry is either a URL string or an APSVASTRootNode. onPreload handles only those two
    // kinds; other nodes can be added through addSource, are skipped there, but still advance the
    // source index.
    protected ArrayList<Object> sources = new ArrayList<>();

    // Both lists stay null until a preload succeeds. onPreload reuses them when both are set and
    // either is non-empty.
    private ArrayList<APSVASTInLineNode> ads=null; //stores Ads in the break
    // Holds the ads of a response that the fallback strategy left out of the pod. They are
    // converted into units that each pod unit receives as its buffet.
    private ArrayList<APSVASTInLineNode> buffet=null; //stores Ad buffet
    // Collects the units that onUnload has pulled out of the playlist, across all calls. Created
    // lazily on the first removal.
    private ArrayList<APSMediaUnit> generatedUnits;

    // Sets the defaults that copyAdBreak and configureFromDictionary start from.
    public APSVastAdBreak() {
        // Order matters here: the mp4 types come before the m3u8 types, so an ad that offers both
        // formats plays the mp4 file.
        this.prefferedVideoMimeTypes=
                new ArrayList<String>(Arrays.asList("video/mp4","mobile/mp4","mobile/m3u8","application/x-mpegURL","application/vnd.apple.mpegURL","vnd.apple.mpegURL","video/mpeg","video/mp4", "video/m3u8"));

        this.userAgent=null;
        this.controlsDisplayForAds=APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
        this.defaultIconHeightPercentage=10;
        this.showCountdown = true;
        this.countdownPosition= APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottomLeft;
        this.iconFadeInDuration=0.5f;
        this.bannerFadeInDuration=0.5f;
        this.skipButtonPosition= APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottomRight;
        this.defaultSkipOffset=-1;
        this.skipButtonBorderRadius=10;
        this.skipButtonWidth ="75";
        this.skipButtonHeight = "30";
        // Overlay dimensions stay strings so they can carry units: a percentage for the countdown
        // width, and plain numbers otherwise.
        this.countdownWidth = "64%";
        this.countdownHeight = "30";
        this.skipButtonProgressPosition= APSMediaPlayerSkipOverlayController.APSSkipOverlayProgressPosition.kAPSSkipOverlayProgressPositionRight;
        this.skipButtonPadding=5;
        this.defaultBannerAdBreakDuration=10;
        this.bannerMaxSizeWidth=320;
        this.bannerMaxSizeHeight=50;
        this.stretchBannersToMaxSize=false;
        // By default the first pod ad is kept when multiple ads are not allowed, and every ad the
        // fallback strategy selects goes to the pod.
        this.multipleAdsConflictsPolicy= APSMediaBuilder.APSResolvMultipleAdsConflictsBy.APSResolvMultipleAdsConflictsBySelectingFirst;
        this.adPodFallbackStrategy= APSVASTRootNode.APSAdPodFallback.APSAdPodFallbackSelectAll;
        this.bannerSkipOffset=3;
        this.bannerPosition= APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottom;
        this.showBannerCloseButton=true;
        this.bannerCloseButtonInitialAlpha=0.5f;
        this.bannerCloseButtonFinalAlpha=0.7f;
        this.bannerCloseButtonSize=20;
        this.bannerCloseButtonOffsetX=0;
        this.bannerCloseButtonOffsetY=0;
    }

    // Builds a new break from a template. List fields get fresh lists with the same elements, and
    // all other fields are assigned directly, so controlsParametersForAds and the close-button
    // bitmap are shared with the template. metadata, isDynamicAdBreak, the loaded ads and buffet,
    // generatedUnits and any fields declared in APSMediaEvent are not copied and keep their
    // constructor values.
    public static APSVastAdBreak copyAdBreak(APSVastAdBreak advastAdBreak) {
        APSVastAdBreak newVastAdBreak = new APSVastAdBreak();
        // A fresh list keeps sources added later to the copy, as generateAdBreaks does, out of the
        // template's own list.
        newVastAdBreak.sources = new ArrayList<>();
        newVastAdBreak.sources.addAll(advastAdBreak.sources);
        newVastAdBreak.type = advastAdBreak.type;
        newVastAdBreak.adOffset = advastAdBreak.adOffset;
        newVastAdBreak.afterVideoAdTapped = advastAdBreak.afterVideoAdTapped;
        newVastAdBreak.afterBannerTapped = advastAdBreak.afterBannerTapped;
        // A null mime type list in the template becomes an empty list here, which leaves every
        // linear of the copy without a preferred media file.
        newVastAdBreak.prefferedVideoMimeTypes = new ArrayList<>();
        if (advastAdBreak.prefferedVideoMimeTypes != null) {
            newVastAdBreak.prefferedVideoMimeTypes.addAll(advastAdBreak.prefferedVideoMimeTypes);
        }
        newVastAdBreak.controlsDisplayForAds = advastAdBreak.controlsDisplayForAds;
        newVastAdBreak.controlsParametersForAds = advastAdBreak.controlsParametersForAds;
        newVastAdBreak.multipleAdsConflictsPolicy = advastAdBreak.multipleAdsConflictsPolicy;
        newVastAdBreak.countdownPosition = advastAdBreak.countdownPosition;
        newVastAdBreak.skipButtonPosition = advastAdBreak.skipButtonPosition;
        newVastAdBreak.nextMediaCountdownPosition = advastAdBreak.nextMediaCountdownPosition;
        newVastAdBreak.countdownWidth = advastAdBreak.countdownWidth;
        newVastAdBreak.countdownHeight = advastAdBreak.countdownHeight;
        newVastAdBreak.countdownText = advastAdBreak.countdownText;
        newVastAdBreak.countdownFont = advastAdBreak.countdownFont;
        newVastAdBreak.countdownSize = advastAdBreak.countdownSize;
        newVastAdBreak.countdownColor = advastAdBreak.countdownColor;
        newVastAdBreak.defaultSkipOffset = advastAdBreak.defaultSkipOffset;
        newVastAdBreak.skipButtonBorderRadius = advastAdBreak.skipButtonBorderRadius;
        newVastAdBreak.skipButtonText = advastAdBreak.skipButtonText;
        newVastAdBreak.skipButtonTextColor = advastAdBreak.skipButtonTextColor;
        newVastAdBreak.skipButtonBorderColor = advastAdBreak.skipButtonBorderColor;
        newVastAdBreak.skipButtonBackgroundColor = advastAdBreak.skipButtonBackgroundColor;
        newVastAdBreak.skipButtonWidth = advastAdBreak.skipButtonWidth;
        newVastAdBreak.skipButtonHeight = advastAdBreak.skipButtonHeight;
        newVastAdBreak.skipButtonProgressCircleColor = advastAdBreak.skipButtonProgressCircleColor;
        newVastAdBreak.skipButtonProgressCircleTextColor = advastAdBreak.skipButtonProgressCircleTextColor;
        newVastAdBreak.skipButtonProgressCircleTrackColor = advastAdBreak.skipButtonProgressCircleTrackColor;
        newVastAdBreak.skipButtonProgressPosition = advastAdBreak.skipButtonProgressPosition;
        newVastAdBreak.adPodFallbackStrategy = advastAdBreak.adPodFallbackStrategy;
        // The same applies to ad break positions: null in the template becomes an empty list.
        newVastAdBreak.defaultAdBreakPositions = new ArrayList<>();
        if (advastAdBreak.defaultAdBreakPositions != null) {
            newVastAdBreak.defaultAdBreakPositions.addAll(advastAdBreak.defaultAdBreakPositions);
        }
        newVastAdBreak.defaultBannerAdBreakDuration = advastAdBreak.defaultBannerAdBreakDuration;
        newVastAdBreak.bannerMaxSizeWidth = advastAdBreak.bannerMaxSizeWidth;
        newVastAdBreak.bannerMaxSizeHeight = advastAdBreak.bannerMaxSizeHeight;
        newVastAdBreak.defaultIconHeightPercentage = advastAdBreak.defaultIconHeightPercentage;
        newVastAdBreak.iconFadeInDuration = advastAdBreak.iconFadeInDuration;
        newVastAdBreak.bannerFadeInDuration = advastAdBreak.bannerFadeInDuration;
        newVastAdBreak.showCountdown = advastAdBreak.showCountdown;
        newVastAdBreak.stretchBannersToMaxSize = advastAdBreak.stretchBannersToMaxSize;
        newVastAdBreak.bannerSkipOffset = advastAdBreak.bannerSkipOffset;
        newVastAdBreak.skipButtonPadding = advastAdBreak.skipButtonPadding;
        newVastAdBreak.bannerPosition = advastAdBreak.bannerPosition;
        newVastAdBreak.showBannerCloseButton = advastAdBreak.showBannerCloseButton;
        newVastAdBreak.bannerCloseButtonImage = advastAdBreak.bannerCloseButtonImage;
        newVastAdBreak.bannerCloseButtonBackgroundColor = advastAdBreak.bannerCloseButtonBackgroundColor;
        newVastAdBreak.bannerCloseButtonXColor = advastAdBreak.bannerCloseButtonXColor;
        newVastAdBreak.bannerCloseButtonInitialAlpha = advastAdBreak.bannerCloseButtonInitialAlpha;
        newVastAdBreak.bannerCloseButtonFinalAlpha = advastAdBreak.bannerCloseButtonFinalAlpha;
        newVastAdBreak.bannerCloseButtonSize = advastAdBreak.bannerCloseButtonSize;
        newVastAdBreak.bannerCloseButtonOffsetX = advastAdBreak.bannerCloseButtonOffsetX;
        newVastAdBreak.bannerCloseButtonOffsetY = advastAdBreak.bannerCloseButtonOffsetY;
        newVastAdBreak.bannerCloseButtonProgressColor = advastAdBreak.bannerCloseButtonProgressColor;
        newVastAdBreak.bannerCloseButtonTrackColor = advastAdBreak.bannerCloseButtonTrackColor;
        newVastAdBreak.followWrappers = advastAdBreak.followWrappers;
        newVastAdBreak.allowMultipleAds = advastAdBreak.allowMultipleAds;
        newVastAdBreak.userAgent = advastAdBreak.userAgent;
        newVastAdBreak.debugMode = advastAdBreak.debugMode;
        return newVastAdBreak;
    }

    // Turns each configuration entry into one break. It starts from a copy of configAdBreak, adds
    // the entry's metadata and urls, sets the type, forces allowMultipleAds and followWrappers on,
    // then lets the entry's own keys override through configureFromDictionary. Every entry must
    // carry a urls list, since addAll with a null list throws NullPointerException.
    public static ArrayList<APSVastAdBreak> generateAdBreaks(ArrayList<LinkedTreeMap<String,Object>> tags, APSVASTConfigurationOptions type, APSVastAdBreak configAdBreak) {
        ArrayList<APSVastAdBreak> ret = new ArrayList<>();
        // Entries come from Gson, so each is a LinkedTreeMap in which JSON arrays are ArrayLists,
        // numbers are Doubles and objects are LinkedTreeMaps.
        for (Object adBreak : tags) {
            APSVastAdBreak newBreak = APSVastAdBreak.copyAdBreak(configAdBreak);
            if (((LinkedTreeMap)adBreak).get("metadata") != null) {
                // The metadata is copied into a new HashMap, so later changes to the parsed JSON
                // do not reach this break.
                newBreak.metadata = new HashMap<>((LinkedTreeMap)((LinkedTreeMap)adBreak).get("metadata"));
            }
            newBreak.sources.addAll((ArrayList)((LinkedTreeMap)adBreak).get("urls"));
            newBreak.type = type;
            // Only mid-roll and nonlinear breaks read offset. Pre- and post-roll breaks keep a
            // null adOffset and isDynamicAdBreak false.
            if (type != APSVASTConfigurationOptions.APSVASTPreContent && type != APSVASTConfigurationOptions.APSVASTPostContent) {
                //check if offset times are available
                String offset = (String) ((LinkedTreeMap) adBreak).get("offset");
                // An entry without offset, for example one with only urls under midContent, yields
                // isDynamicAdBreak true and a null adOffset.
                newBreak.isDynamicAdBreak = (offset == null);
                newBreak.adOffset = offset;
            }
            newBreak.allowMultipleAds = true;
            newBreak.followWrappers = true;
            // This runs last, so entry keys such as skipButton or banners override what was copied
            // from the template. allowMultipleAds and followWrappers are not read there, so they
            // stay true.
            newBreak.configureFromDictionary((LinkedTreeMap)adBreak);
            ret.add(newBreak);
        }
        return ret;
    }

    // Collects breaks from the four known keys, in the map's iteration order, which for Gson's
    // LinkedTreeMap is insertion order; any other key is ignored. For a map with midContent [a, b]
    // followed by preContent [c], the result is mid-roll a, mid-roll b, then pre-roll c.
    public static ArrayList<APSVastAdBreak> parseAdBreaksDictionary(LinkedTreeMap<String,Object> adBreaksDict, APSVastAdBreak configAdBreak) {
        ArrayList<APSVastAdBreak> ret = new ArrayList<>();
        Set<String> keys = adBreaksDict.keySet();
        for (String key : keys) {
            switch (key) {
                case "preContent":
                    //array of ad breaks
                    ret.addAll(generateAdBreaks((ArrayList<LinkedTreeMap<String,Object>>) adBreaksDict.get("preContent"), APSVASTConfigurationOptions.APSVASTPreContent, configAdBreak));
                    break;
                case "midContent":
                    ret.addAll(generateAdBreaks((ArrayList<LinkedTreeMap<String,Object>>) adBreaksDict.get("midContent"), APSVASTConfigurationOptions.APSVASTMidContent, configAdBreak));
                    break;
                case "postContent":
                    ret.addAll(generateAdBreaks((ArrayList<LinkedTreeMap<String,Object>>) adBreaksDict.get("postContent"), APSVASTConfigurationOptions.APSVASTPostContent, configAdBreak));
                    break;
                case "nonLinears":
                    ret.addAll(generateAdBreaks((ArrayList<LinkedTreeMap<String,Object>>) adBreaksDict.get("nonLinears"), APSVASTConfigurationOptions.APSVASTNonLinear, configAdBreak));
                    break;
            }
        }
        return ret;
    }

    // URL sources are fetched in onPreload, after macro substitution in adsForURLWithWrappers.
    public void addSource (String source) {
        sources.add(source);
    }

    // onPreload uses a node only when it is an APSVASTRootNode instance; other node types are
    // skipped there.
    public void addSource (APSVASTXMLNode source) {
        sources.add(source);
    }

    /**
     *
     * @param xmlString a string containing VAST data
     * @param wrappers list of Wrappers found so far
     * @return a dictionary with both ads ans buffet arrays
     */
    public HashMap<String, ArrayList<APSVASTInLineNode>> adsForDatawithWrappers(String xmlString, ArrayList<APSVASTWrapperNode> wrappers, int sourceIndex, String sourceUrl) {
        // Parses XML text and hands the root to adsForRootWithWrappers. Because the possible
        // results are an empty map, null or a pod/buffet map, callers must check for null as well
        // as for null entries.
        Document doc = null;
        try {
            SAXBuilder sax = new SAXBuilder();
            //external entities and DTDs resolve to empty content
            sax.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // JDOM and I/O failures are both swallowed here and leave doc null.
            doc = sax.build(new StringReader(xmlString));
        } catch (JDOMException e) {
        } catch (IOException e) {
        }
        // A parse failure returns an empty map, which callers read as neither pod nor buffet ads.
        if (doc == null) return new HashMap<>();
        Element rootElement = doc.getRootElement();
        if (rootElement == null) return new HashMap<>();
        APSVASTRootNode rootNode = new APSVASTRootNode();
        rootNode.initWithTBXMLElement(rootElement);
        if (rootNode.childrenNames().size()==0 || rootNode.firstChildNamed("head")!=null) {
            //diagnostic output can go here
        } else {
            //we're good to go
            return adsForRootWithWrappers(rootNode, wrappers, sourceIndex, sourceUrl);
        }
        // Reached when the root has no children or has a head child. Unlike a parse failure, this
        // case returns null.
        return null;
    }

    // Splits one parsed response into pod and buffet inline ads. Every ad is visited in document
    // order. Inline ads are stamped with the source index, URL and ad id, merged with each wrapper
    // of the chain in turn, and filed by whether the fallback strategy picked them. Wrapper ads
    // are fetched recursively when a wrapper list is given, and the pod and buffet results of the
    // nested fetch are appended.
    public HashMap<String, ArrayList<APSVASTInLineNode>> adsForRootWithWrappers(APSVASTRootNode rootNode, ArrayList<APSVASTWrapperNode> wrappers, int sourceIndex, String sourceUrl) {
        ArrayList<APSVASTAdNode> allAds = (ArrayList<APSVASTAdNode>) (ArrayList) rootNode.allAds();
        ArrayList<APSVASTAdNode> adsInPod = (ArrayList<APSVASTAdNode>) (ArrayList) rootNode.getAdsWithFallback(adPodFallbackStrategy);
        ArrayList<APSVASTAdNode> adsInBuffet = new ArrayList<>(allAds);
        // removeAll compares with equals, so the buffet is every ad that the fallback strategy did
        // not select.
        adsInBuffet.removeAll(adsInPod);
        HashMap<String,ArrayList<APSVASTInLineNode>> ret = new HashMap<>();
        // When the strategy selects nothing, both entries are null, so ads that would otherwise
        // have gone to the buffet are discarded too; callers treat null entries as nothing found.
        if (adsInPod.size() == 0)
        {
            ret.put("pod", null);
            ret.put("buffet", null);
        }
        else {
            ret.put("pod", new ArrayList<>());
            ret.put("buffet", new ArrayList<>());
            //ads selected by the fallback strategy go to the pod, the rest to the buffet
            for (APSVASTAdNode adNode : allAds) {
                APSVASTInLineNode newVAD;
                if (adNode.getInline()!=null) {
                    newVAD= adNode.getInline();
                    // The inline node returned by the ad node is modified in place, so these
                    // values stay on the same node object that later becomes a unit.
                    newVAD.sourceIndex=sourceIndex;
                    newVAD.sourceUrl=sourceUrl;
                    newVAD.adId=adNode.attributes.get("id");
                    // A missing id attribute becomes an empty string, so ad_id metadata is never
                    // null for inline ads.
                    if (newVAD.adId==null) {
                        newVAD.adId="";
                    }
                    if (wrappers!=null) {
                        // Wrappers are applied from the outermost to the innermost, which is the
                        // order in which they were appended to the chain.
                        for ( APSVASTWrapperNode wrapper : wrappers ) {
                            newVAD.aggregateWithWrapper(wrapper);
                        }
                    }
                    if (adsInPod.contains(adNode)) {
                        ret.get("pod").add(newVAD);
                    }
                    else {
                        ret.get("buffet").add(newVAD);
                    }
                } else if (adNode.getWrapper()!=null && wrappers!=null) {
                    // A wrapper is followed only when a wrapper list exists, which means
                    // followWrappers was true at preload. Otherwise the ad falls through to the
                    // error branch below.
                    String nextUrl = adNode.getWrapper().nextURL();
                    //a wrapper pointing back into the current chain is not followed again
                    if (!wrapperChainContainsURL(wrappers, nextUrl)) {
                        // Each wrapper gets its own copy of the chain, so sibling wrappers in one
                        // response do not see each other's entries. For example, chain [A] plus
                        // wrapper B gives [A, B] for B's fetch, while [A] itself is unchanged.
                        ArrayList<APSVASTWrapperNode> newWrapperCascade = new ArrayList<>(wrappers);
                        newWrapperCascade.add(adNode.getWrapper());
                        // The nested fetch keeps the same sourceIndex, so ads found behind any
                        // depth of wrappers are attributed to the top-level source.
                        HashMap<String, ArrayList<APSVASTInLineNode>> wrappedAdd = adsForURLWithWrappers(nextUrl, newWrapperCascade,sourceIndex);
                        // Ads found behind a wrapper go to pod or buffet according to the nested
                        // response's own split, whether or not this wrapper ad was itself selected
                        // for the pod.
                        if (wrappedAdd!=null) {
                            if (wrappedAdd.get("pod")!=null) {
                                ret.get("pod").addAll(wrappedAdd.get("pod"));
                            }
                            if (wrappedAdd.get("buffet")!=null) {
                                ret.get("buffet").addAll(wrappedAdd.get("buffet"));
                            }
                        }
                    }
                } else {
                    // Reached for ads that have neither an inline part nor a followed wrapper. The
                    // ad's Error URLs are pinged only when the root has an Error child.
                    if (rootNode.firstChildNamed("Error")!=null) {
                        APSMediaPlayer.getInstance().trackforEvent(adNode.urlsForChildrenNamed("Error"),"No ad available", APSMediaTrackingEvents.MediaEventType.ERROR);
                    }
                }
            }
        }
        return ret;
    }

    // Compares url, by exact string equality, with the nextURL of every wrapper already in the
    // chain; null entries never match. This keeps a chain from fetching a URL that a wrapper
    // already in that chain pointed to.
    private static boolean wrapperChainContainsURL(ArrayList<APSVASTWrapperNode> wrappers, String url) {
        for (APSVASTWrapperNode wrapper : wrappers) {
            String wrapperUrl = wrapper.nextURL();
            if (wrapperUrl != null && wrapperUrl.equals(url)) {
                return true;
            }
        }
        return false;
    }

    // Expands URL macros, fetches the document on a background task, blocks until it returns, and
    // then parses it. An invalid URL or an interrupted or failed fetch yields an empty map. The
    // macro-expanded URL, not the original one, is recorded as sourceUrl.
    public HashMap<String, ArrayList<APSVASTInLineNode>> adsForURLWithWrappers(String vastUrl, ArrayList<APSVASTWrapperNode> wrappers, int sourceIndex) {
        if (userAgent !=null) {
            System.setProperty("http.agent", userAgent);
        }
        // [CACHEBUSTING] takes a random integer reduced modulo 100000000, and %RANDOM% takes the
        // current time in whole seconds; for example, at 12345678 ms %RANDOM% becomes 12345.
        vastUrl=vastUrl.replace("[CACHEBUSTING]", String.valueOf(new Random().nextInt() % 100000000));
        vastUrl=vastUrl.replace("%RANDOM%", String.valueOf(System.currentTimeMillis()/1000));
        // The advertising identifier fills %PPID%. Without one, the time in whole seconds is used
        // instead, so the macro is always replaced.
        String PPID = APSMediaPlayer.getInstance().advertisingIdentifier;
        if (PPID == null) {
            PPID = String.valueOf(System.currentTimeMillis()/1000);
        }
        vastUrl=vastUrl.replace("%PPID%", PPID);
        // Carets are percent-encoded as %5E after macro expansion, just before the string is
        // turned into a URL.
        vastUrl = vastUrl.replace("^","%5E");
        APSMediaPlayer.getInstance().log("replaced VAST url with: " + vastUrl);
        URL url = null;
        try {
            url = new URL(vastUrl);
        } catch (MalformedURLException e) {
            return new HashMap<>();
        }
        String dataFromURL = null;
        try {
            // get() blocks the calling thread until the background fetch finishes.
            dataFromURL = new APSMediaBuilder.getDataAsync().execute(url).get();
        } catch (InterruptedException e) {
            return new HashMap<>();
        } catch (ExecutionException e) {
            return new HashMap<>();
        }
        return adsForDatawithWrappers(dataFromURL, wrappers, sourceIndex, vastUrl);
    }

    // Applies a Gson-parsed configuration map onto this break. Only keys that are present are
    // applied, and each value must have the type Gson produces for it: string, Boolean, Double,
    // LinkedTreeMap or ArrayList. When a cast does not match, for example a numeric
    // skipButton.defaultOffset, the ClassCastException propagates to the caller.
    public boolean configureFromDictionary(Map<String,Object> dict) {
        //afterBannerTapped
        if (dict.get("afterBannerTapped") != null) {
            String sWebviewDismissedAction = (String) dict.get("afterBannerTapped");
            // Unknown strings leave afterBannerTapped unchanged.
            switch(sWebviewDismissedAction) {
                case "closeOverlay":
                    this.afterBannerTapped = APSMediaBuilder.APSWebviewDismissedAction.APSHideOverlayOnWebviewDismiss;
                    break;
                case "skipUnit":
                    this.afterBannerTapped = APSMediaBuilder.APSWebviewDismissedAction.APSSkipUnitOnWebviewDismiss;
                    break;
                case "doNothing":
                    this.afterBannerTapped = APSMediaBuilder.APSWebviewDismissedAction.APSDoNothingOnWebviewDismiss;
                    break;
            }
        }
        if (dict.get("afterVideoAdTapped") != null) {
            String sWebviewDismissedAction = (String) dict.get("afterVideoAdTapped");
            // Only doNothing and skipUnit are recognised for video ads; closeOverlay and any other
            // string are ignored.
            if (sWebviewDismissedAction.equals("doNothing")) {
                this.afterVideoAdTapped = APSMediaBuilder.APSWebviewDismissedAction.APSDoNothingOnWebviewDismiss;
            } else if (sWebviewDismissedAction.equals("skipUnit")) {
                this.afterVideoAdTapped = APSMediaBuilder.APSWebviewDismissedAction.APSSkipUnitOnWebviewDismiss;
            }
        }
        if (dict.get("videoMimeTypes") != null) {
            // The list object from the configuration replaces the default list entirely; the two
            // are not merged.
            this.prefferedVideoMimeTypes =(ArrayList<String>) dict.get("videoMimeTypes");
        }
        //Config param for ads controls
        LinkedTreeMap controlsOverlayParams = (LinkedTreeMap)dict.get("controls");
        // Unlike the other sections, the control parameters are always reset: without a controls
        // key they are rebuilt from an empty map, discarding values copied from the template. The
        // display position is left as it was.
        if (controlsOverlayParams!=null) {
            String position = (String)controlsOverlayParams.get("position");
            if (position!=null) {
                // Any position other than top or bottom hides the controls.
                switch (position) {
                    case "top":
                        this.controlsDisplayForAds = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayTop;
                        break;
                    case "bottom":
                        this.controlsDisplayForAds = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayBottom;
                        break;
                    default:
                        this.controlsDisplayForAds = APSMediaUnit.APSMediaControlsDisplay.APSMediaControlsDisplayNone;
                        break;
                }
            }
            this.controlsParametersForAds = APSMediaBuilder.controlsParametersFromDictionary(new HashMap<String,Object>(controlsOverlayParams));
        }
        else {
            this.controlsParametersForAds = APSMediaBuilder.controlsParametersFromDictionary(new HashMap<String,Object>());
        }
        //Config params for pre-mid-post rolls
        if (dict.get("defaultAdBreakPositions") != null) {
            // The configuration's list object replaces the positions list.
            this.defaultAdBreakPositions = (ArrayList<String>) dict.get("defaultAdBreakPositions");
        }
        String adPodFallback = (String)dict.get("adPodFallback");
        if (adPodFallback!=null) {
            // all and first map to their own strategies; any other string selects Drop.
            if (adPodFallback.equals("all")) {
                this.adPodFallbackStrategy = APSVASTRootNode.APSAdPodFallback.APSAdPodFallbackSelectAll;
            } else if (adPodFallback.equals("first")) {
                this.adPodFallbackStrategy = APSVASTRootNode.APSAdPodFallback.APSAdPodFallbackSelectFirst;
            }
            else  {
                this.adPodFallbackStrategy = APSVASTRootNode.APSAdPodFallback.APSAdPodFallbackDrop;
            }
        }
        String multiAdConflictPolicy = (String)dict.get("multiAdConflictPolicy");
        if (multiAdConflictPolicy!=null) {
            // first and random pick their own policies; any other string selects Dropping.
            // onPreload applies the policy only when multiple ads are not allowed.
            if (multiAdConflictPolicy.equals("first")) {
                this.multipleAdsConflictsPolicy = APSMediaBuilder.APSResolvMultipleAdsConflictsBy.APSResolvMultipleAdsConflictsBySelectingFirst;
            } else if (multiAdConflictPolicy.equals("random")) {
                this.multipleAdsConflictsPolicy = APSMediaBuilder.APSResolvMultipleAdsConflictsBy.APSResolvMultipleAdsConflictsBySelectingRandom;
            } else {
                this.multipleAdsConflictsPolicy = APSMediaBuilder.APSResolvMultipleAdsConflictsBy.APSResolvMultipleAdsConflictsByDropping;
            }
        }
        //Config params for KV-P
        if (dict.get("requestUserAgent") != null) {
            this.userAgent =(String)dict.get("requestUserAgent");
        }
        //Icon specific config
        LinkedTreeMap params = (LinkedTreeMap) dict.get("icons");
        if (params != null) {
            if (params.get("height") != null) {
                // height may be any Number, while fadeIn must be a Double, which is what Gson
                // produces for JSON numbers.
                this.defaultIconHeightPercentage = ((Number)params.get("height")).floatValue();
            }
            if (params.get("fadeIn") != null) {
                this.iconFadeInDuration = ((Double)params.get("fadeIn")).floatValue();
            }
        }
        //Skip Button specific config
        params = (LinkedTreeMap) dict.get("skipButton");
        if (params != null) {
            if (params.get("position") != null) {
                this.skipButtonPosition = APSMediaBuilder.positionFromString((String)params.get("position"));
            }
            if (params.get("defaultOffset") != null) {
                // defaultOffset must be a numeric string such as "5"; Integer.valueOf throws
                // NumberFormatException for text like "5s".
                this.defaultSkipOffset = Integer.valueOf((String)params.get("defaultOffset"));
            }
            if (params.get("text") != null) {
                this.skipButtonText = (String)params.get("text");
            }
            if (params.get("textColor") != null) {
                this.skipButtonTextColor = (String)params.get("textColor");
            }
            if (params.get("padding") != null) {
                // padding accepts either a numeric string or a JSON number. A Double is truncated,
                // so 4.9 becomes 4, and any other type leaves the value unchanged.
                if (params.get("padding") instanceof String) {
                    this.skipButtonPadding = Integer.parseInt((String) params.get("padding"));
                }
                else if (params.get("padding") instanceof Double) {
                    this.skipButtonPadding = ((Double)params.get("padding")).intValue();
                }
            }
            if (params.get("width") != null) {
                this.skipButtonWidth = (String) params.get("width");
            }
            if (params.get("height") != null) {
                this.skipButtonHeight = (String) params.get("height");
            }
            if (params.get("backgroundColor") != null) {
                this.skipButtonBackgroundColor = (String)params.get("backgroundColor");
            }
            // border holds color and radius, and radius is parsed the same way as padding.
            LinkedTreeMap borderParams = (LinkedTreeMap)params.get("border");
            if (borderParams != null) {
                if ((String)borderParams.get("color") != null) {
                    this.skipButtonBorderColor = (String)borderParams.get("color");
                }
                if (borderParams.get("radius") != null) {
                    if (borderParams.get("radius") instanceof String) {
                        this.skipButtonBorderRadius = Integer.parseInt((String) borderParams.get("radius"));
                    }
                    else if (borderParams.get("radius") instanceof Double) {
                        this.skipButtonBorderRadius = ((Double)borderParams.get("radius")).intValue();
                    }
                }
            }
            // Circle, track and text colors are copied when present, independently of the position
            // string.
            LinkedTreeMap progressParams = (LinkedTreeMap)params.get("progress");
            if (progressParams!=null) {
                String position = (String)progressParams.get("position");
                if (position!=null) {
                    if (position.equals("left")) {
                        this.skipButtonProgressPosition = APSMediaPlayerSkipOverlayController.APSSkipOverlayProgressPosition.kAPSSkipOverlayProgressPositionLeft;
                    }
                    else if (position.equals("right")) {
                        this.skipButtonProgressPosition = APSMediaPlayerSkipOverlayController.APSSkipOverlayProgressPosition.kAPSSkipOverlayProgressPositionRight;
                    }
                    else {
                        this.skipButtonProgressPosition = APSMediaPlayerSkipOverlayController.APSSkipOverlayProgressPosition.kAPSSkipOverlayProgressPositionHidden;
                    }
                }
                if (progressParams.get("circleColor")!=null) {
                    this.skipButtonProgressCircleColor = (String)progressParams.get("circleColor");
                }
                if (progressParams.get("trackColor")!=null) {
                    this.skipButtonProgressCircleTrackColor = (String)progressParams.get("trackColor");
                }
                if (progressParams.get("textColor")!=null) {
                    this.skipButtonProgressCircleTextColor = (String)progressParams.get("textColor");
                }
            }
        }
        //Countdown specific config
        params = (LinkedTreeMap)dict.get("countdown");
        if (params!=null) {
            if (params.get("show")!=null) {
                // show must be a JSON boolean; a countdown overlay is added to each unit only
                // while it is true.
                this.showCountdown = (Boolean)params.get("show");
            }
            if (params.get("position")!=null) {
                this.countdownPosition = APSMediaBuilder.positionFromString((String)params.get("position"));
            }
            if (params.get("text")!=null) {
                this.countdownText = (String)params.get("text");
            }
            if (params.get("width")!=null) {
                this.countdownWidth = (String)params.get("width");
            }
            if (params.get("height")!=null) {
                this.countdownHeight = (String)params.get("height");
            }
            if (params.get("font")!=null) {
                this.countdownFont = (String)params.get("font");
            }
            if (params.get("size")!=null) {
                this.countdownSize =  (String)params.get("size");
            }
            if (params.get("color")!=null) {
                this.countdownColor = (String)params.get("color");
            }
        }
        //Banner specific config
        params = (LinkedTreeMap)dict.get("banners");
        if (params!=null) {
            // Width and height are applied only as a pair, so giving just maxWidth changes
            // nothing. Both numbers are truncated to int.
            if (params.get("maxWidth")!=null && params.get("maxHeight")!=null) {
                this.bannerMaxSizeWidth = ((Number)params.get("maxWidth")).intValue();
                this.bannerMaxSizeHeight = ((Number)params.get("maxHeight")).intValue();
            }
            if (params.get("stretchToMax")!=null) {
                this.stretchBannersToMaxSize = (Boolean)params.get("stretchToMax");
            }
            if (params.get("position")!=null) {
                this.bannerPosition = APSMediaBuilder.positionFromString((String)params.get("position"));
            }
            if (params.get("fadeIn")!=null) {
                this.bannerFadeInDuration = ((Double)params.get("fadeIn")).floatValue();
            }
            if (params.get("defaultDuration")!=null) {
                // defaultDuration becomes the banner's length when a nonlinear has no usable
                // minSuggestedDuration.
                this.defaultBannerAdBreakDuration = ((Number)params.get("defaultDuration")).intValue();
            }
            // closeButton.activationOffset below also writes bannerSkipOffset and is applied
            // later, so it wins when both keys are present.
            if (params.get("skipOffset")!=null) {
                this.bannerSkipOffset = ((Number)params.get("skipOffset")).intValue();
            }
            LinkedTreeMap closeParams = (LinkedTreeMap)params.get("closeButton");
            if (closeParams!=null) {
                // GetImageAsync downloads the image and get() blocks until it finishes. Any
                // failure or a null result keeps the previous image.
                if (closeParams.get("image") != null) {
                    GetImageAsync dialogAsync = new GetImageAsync();
                    Bitmap img = null;
                    try {
                        img = (Bitmap) dialogAsync.execute((String)closeParams.get("image")).get();
                        if (img != null) {
                            this.bannerCloseButtonImage = img;
                        }
                    } catch (Exception e) {
                    }
                }
                if (closeParams.get("size") != null) {
                    this.bannerCloseButtonSize = ((Number)closeParams.get("size")).intValue();
                }
                if (closeParams.get("backgroundColor") != null) {
                    this.bannerCloseButtonBackgroundColor = (String)closeParams.get("backgroundColor");
                }
                if (closeParams.get("xColor") != null) {
                    this.bannerCloseButtonXColor = (String)closeParams.get("xColor");
                }
                if (closeParams.get("progressColor") != null) {
                    this.bannerCloseButtonProgressColor = (String)closeParams.get("progressColor");
                }
                if (closeParams.get("trackColor") != null) {
                    this.bannerCloseButtonTrackColor = (String)closeParams.get("trackColor");
                }
                // offsetX and offsetY are applied only together and must be strings holding
                // integers, unlike the numeric size.
                if (closeParams.get("offsetX") != null && closeParams.get("offsetY") !=null) {
                    this.bannerCloseButtonOffsetX = Integer.parseInt((String) closeParams.get("offsetX"));
                    this.bannerCloseButtonOffsetY = Integer.parseInt((String) closeParams.get("offsetY"));
                }
                if (closeParams.get("initialAlpha") != null) {
                    this.bannerCloseButtonInitialAlpha = ((Double)closeParams.get("initialAlpha")).floatValue();
                }
                if (closeParams.get("finalAlpha") != null) {
                    this.bannerCloseButtonFinalAlpha = ((Double)closeParams.get("finalAlpha")).floatValue();
                }
                if (closeParams.get("show") != null) {
                    this.showBannerCloseButton = (Boolean)closeParams.get("show");
                }
                if (closeParams.get("activationOffset") != null) {
                    this.bannerSkipOffset = ((Number)closeParams.get("activationOffset")).intValue();
                }
            }
        }
        // Always returns true; failures surface as exceptions rather than through the return
        // value.
        return true;
    }

    // Loads every source in order and collects pod and buffet inline ads into local lists,
    // committing them to the fields only when at least one pod ad was found; with none, the state
    // becomes Failed. A break that was unloaded while loading runs onUnload again instead of
    // reporting Preloaded.
    @Override
    public void onPreload() {
        // A previous successful preload is reused without fetching again.
        if (ads != null && buffet != null && (ads.size() > 0 || buffet.size() > 0)) {
            this.updateState(APSMediaEventState.APSMediaEventStatePreloaded);
            return;
        }
        if (this.sources == null) {
            APSMediaPlayer.getInstance().log("AdBreak configured with null sources.");
            this.updateState(APSMediaEventState.APSMediaEventStateFailed);
            return;
        }
        ArrayList<APSVASTInLineNode> ads = new ArrayList<>();
        ArrayList<APSVASTInLineNode> buffet = new ArrayList<>();
        // i is the position in sources and is advanced for every entry, including entries that are
        // neither a URL nor a root node, so sourceIndex always matches the index in sources.
        int i=0;
        for (Object source : this.sources) {
            //create initial wrapper list
            ArrayList<APSVASTWrapperNode> wrappers = null;
            // A null wrapper list makes adsForRootWithWrappers skip wrapper ads, while an empty
            // list lets it follow them.
            if (this.followWrappers) {
                wrappers = new ArrayList<>();
            }
            if (source instanceof String) {
                APSMediaPlayer.getInstance().log("Loading VAST from URL: " + (String)source);
                HashMap<String, ArrayList<APSVASTInLineNode>> ret = adsForURLWithWrappers((String)source, wrappers,i);
                // URL loading can return null, for a root with no children or with a head child,
                // so the result is checked here. The root-node path below always returns a map.
                if (ret != null) {
                    if (ret.get("pod") != null) {
                        ads.addAll(ret.get("pod"));
                    }
                    if (ret.get("buffet") != null) {
                        buffet.addAll(ret.get("buffet"));
                    }
                }
            }
            else if (source instanceof APSVASTRootNode) {
                // Pre-parsed roots have no URL, so their inline ads get a null sourceUrl.
                HashMap<String, ArrayList<APSVASTInLineNode>> ret = adsForRootWithWrappers((APSVASTRootNode)source, wrappers,i,null);
                if (ret.get("pod") != null) {
                    ads.addAll(ret.get("pod"));
                }
                if (ret.get("buffet") != null) {
                    buffet.addAll(ret.get("buffet"));
                }
            }
            i++;
        }
        // Only pod ads count toward success, so buffet ads alone do not make the break Preloaded.
        if (ads.size()>0) {
            APSMediaPlayer.getInstance().log("Retrieved " + ads.size() + " ads");
            // The policy applies only when multiple ads are not allowed and more than one pod ad
            // was collected. Buffet ads are never trimmed.
            if (this.allowMultipleAds==false && ads.size()>1) {
                switch (this.multipleAdsConflictsPolicy) {
                    case APSResolvMultipleAdsConflictsByDropping:
                        // Dropping tracks error 1003 and returns before the fields or the state
                        // are touched.
                        this.trackErrorWithCode(1003,"adbreak does not allow multiple ads");
                        return;
                    case APSResolvMultipleAdsConflictsBySelectingFirst: {
                        ArrayList<APSVASTInLineNode> newAds = new ArrayList<>(Collections.singletonList(ads.get(0)));
                        ads = newAds;
                        break;
                    }
                    case APSResolvMultipleAdsConflictsBySelectingRandom: {
                        // For example, with 3 ads nextInt(3) yields 0, 1 or 2, and only that ad is
                        // kept.
                        int index = new Random().nextInt(ads.size());
                        ArrayList<APSVASTInLineNode> newAds = new ArrayList<>(Collections.singletonList(ads.get(index)));
                        ads = newAds;
                        break;
                    }
                }
            }
            APSMediaPlayer.getInstance().log("Ads after applying multiple ads policy: " + ads.size());
            // The fields are written before the unload check, so a later onPreload finds them and
            // reports Preloaded at once.
            this.ads = ads;
            this.buffet = buffet;
            // If the break was unloaded while fetching, onUnload removes any units already
            // inserted from it, and Preloaded is not reported.
            if (this.getState() == APSMediaEventState.APSMediaEventStateUnloaded) {
                APSMediaPlayer.getInstance().log("AdBreak was unloaded before preloaded finished.");
                onUnload();
                return;
            }
            this.updateState(APSMediaEventState.APSMediaEventStatePreloaded);
        }
        else {
            this.updateState(APSMediaEventState.APSMediaEventStateFailed);
        }
    }

    // Linear breaks build buffet units first, then pod units that each carry the buffet units; the
    // pod units are tagged with break metadata and inserted into the playlist. Nonlinear breaks
    // build banner overlays from the pod instead. Both paths track error 1006 and set Failed when
    // nothing usable results, and unless the break was unloaded meanwhile, linear breaks end by
    // asking the player to step.
    @Override
    public void onTrigger() {
        if (this.type == APSVASTConfigurationOptions.APSVASTPreContent || this.type == APSVASTConfigurationOptions.APSVASTPostContent || this.type == APSVASTConfigurationOptions.APSVASTMidContent) {
            // The inner call turns buffet ads into units with a null buffet, and the outer call
            // hands that list to each pod unit. Both ads and buffet must be non-null here, which
            // holds after a successful preload.
            ArrayList<APSMediaUnit> units = unitsForLinearsInInlineNodesWithBuffet(ads,unitsForLinearsInInlineNodesWithBuffet(buffet,null));
            if (units!=null && units.size()>0) {
                // Break start URLs go to the first unit's launch list, and break end URLs go to
                // the last unit's finish list.
                setAdBreakTrackingForArray(units);
                for (APSMediaUnit unit : units) {
                    // Break metadata is merged before the aps_ keys below, so those keys override
                    // configuration values with the same name.
                    if (this.metadata!=null) {
                        unit.metadata.putAll(this.metadata);
                    }
                    // The index is 1-based: three units carry 1, 2 and 3, each with total 3.
                    // indexOf finds the first equal unit, so the units must be distinct objects.
                    unit.metadata.put("aps_vast_adbreak_index",units.indexOf(unit)+1);
                    unit.metadata.put("aps_vast_adbreak_total",units.size());
                    if (this.type == APSVASTConfigurationOptions.APSVASTPreContent) {
                        unit.metadata.put("aps_meta_type","prerolls.");
                        unit.metadata.put("aps_vast_adbreak_offset",0);
                    } else if (this.type == APSVASTConfigurationOptions.APSVASTMidContent) {
                        unit.metadata.put("aps_meta_type","midrolls.");
                        // The mid-roll offset is the playback time when the break fires.
                        // Post-rolls record Integer.MAX_VALUE, and pre-rolls record 0.
                        unit.metadata.put("aps_vast_adbreak_offset",APSMediaPlayer.getInstance().currentPlaybackTime());
                    } else if (this.type == APSVASTConfigurationOptions.APSVASTPostContent) {
                        unit.metadata.put("aps_meta_type","postrolls.");
                        unit.metadata.put("aps_vast_adbreak_offset",Integer.MAX_VALUE);
                    }
                    // onUnload relies on this back reference to find and remove the units of this
                    // break.
                    unit.sourceAdBreak=this;
                }
                APSMediaPlayer.getInstance().log("Inserting " + units.size() + " units");
                if (this.type == APSVASTConfigurationOptions.APSVASTMidContent) {
                    //insert the ad units and queue the current unit again after them
                    APSMediaUnit currentUnit = APSMediaPlayer.getInstance().currentUnit();
                    // Without a current unit, the mid-roll fails and no ads are inserted.
                    if (currentUnit==null) {
                        updateState(APSMediaEventState.APSMediaEventStateFailed);
                        return;
                    }
                    // The content unit is queued again after the ads and is marked to autoplay.
                    currentUnit.shouldAutoplay=true;
                    if(currentUnit._overlays!=null) {
                        Iterator<APSMediaOverlay>  overlays= currentUnit._overlays.iterator();
                        while (overlays.hasNext()) {
                            APSMediaOverlay overlay =overlays.next();
                            // Overlays and events that start at or before this break's start point
                            // are removed from the content unit before it is queued again;
                            // media-route-button overlays are kept. This break's own start point
                            // qualifies, so the break itself is also removed from the unit's
                            // events if it is there.
                            if (overlay.startPoint()<=this.startPoint() && !overlay.type.equals("media-route-button")) {
                                overlays.remove();
                            }
                        }
                    }
                    if(currentUnit._events!=null){
                        Iterator<APSMediaEvent> events=currentUnit._events.iterator();
                        while (events.hasNext()) {
                            APSMediaEvent event=events.next();
                            if (event.startPoint()<=this.startPoint()) {
                                events.remove();
                            }
                        }
                    }
                    ArrayList<APSMediaUnit> newUnits= new ArrayList<APSMediaUnit>(units);
                    newUnits.add(currentUnit);
                    // A replayable content unit is replaced by the ads followed by itself;
                    // otherwise the same sequence goes through insertMediaUnits.
                    if (currentUnit.canReplay) {
                        APSMediaPlayer.getInstance().replaceCurrentUnitWithUnits(newUnits);
                    }
                    else {
                        APSMediaPlayer.getInstance().insertMediaUnits(newUnits);
                    }
                }
                else {
                    APSMediaPlayer.getInstance().insertMediaUnits(units);
                }
            }
            else {
                APSMediaPlayer.getInstance().log("AdBreak does not contain any valid units");
                // The error code 1006 is substituted into the break's error URLs before they are
                // pinged.
                this.trackErrorWithCode(1006,"AdBreak does not contain any valid units");
                //adbreak failed as it did not provide enough units
                this.updateState(APSMediaEventState.APSMediaEventStateFailed);
            }
        } else { //if calling overlaysForInlineNodes.. overlays are returned
            // Overlay mode uses only pod ads; buffet ads are never turned into banners.
            ArrayList<APSMediaOverlay> overlays = overlaysForNonlinearsInInlineNodes(ads);
            if(overlays!=null && overlays.size()>0) {
                for (APSMediaOverlay overlay : overlays) {
                    // An overlay whose AdParameters gave no position is still Unspecified and
                    // takes the break's bannerPosition.
                    if(overlay.position == APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionUnspecified){
                        overlay.position = this.bannerPosition;
                    }
                    // Every banner inherits the break's repeatAfter value and starts at the
                    // break's start point.
                    overlay.repeatAfter = this.repeatAfter;
                    overlay.setStartPoint(String.valueOf(this.startPoint()));
                }
                APSMediaPlayer.getInstance().log("Inserting " + overlays.size() + " overlay(s)");
                setAdBreakTrackingForArray(overlays);
                for (APSMediaOverlay overlay: overlays) {
                    // Unlike units, overlay indexes are 0-based: two overlays carry 0 and 1, each
                    // with total 2. The offset recorded is the raw adOffset string.
                    overlay.metadata.put("aps_vast_adbreak_index",overlays.indexOf(overlay));
                    overlay.metadata.put("aps_vast_adbreak_total",overlays.size());
                    overlay.metadata.put("aps_vast_adbreak_offset",this.adOffset);
                    overlay.metadata.put("aps_meta_type","overlays.");
                }
                APSMediaPlayer.getInstance().addOverlays(overlays);
            }
            else {
                APSMediaPlayer.getInstance().log("AdBreak does not contain any valid units");
                this.trackErrorWithCode(1006,"AdBreak does not contain any valid units");
                //adbreak failed as it did not provide enough units
                this.updateState(APSMediaEventState.APSMediaEventStateFailed);
            }
        }
        // This check runs in both modes, even after a failure above. An unload during trigger
        // removes the units already inserted and skips the step.
        if (this.getState() == APSMediaEventState.APSMediaEventStateUnloaded) {
            APSMediaPlayer.getInstance().log("AdBreak was unloaded before trigger finished.");
            onUnload();
            return;
        }
        if (this.type != APSVASTConfigurationOptions.APSVASTNonLinear) {
            // Only linear breaks ask the player to step; nonlinear breaks have only added
            // overlays.
            APSMediaPlayer.getInstance().step();
        }
    }

    // Removes from the playlist every unit whose sourceAdBreak is this break and records those
    // units in generatedUnits. The playlist is copied before scanning, and the removal happens
    // once, after the scan.
    @Override
    public void onUnload() {
        //remove current units
        ArrayList<APSMediaEvent> eventsToRemove = new ArrayList<>();
        ArrayList<APSMediaEvent> playlist = new ArrayList<>(APSMediaPlayer.getInstance().getPlaylist());
        for (APSMediaEvent event : playlist) {
            if (event instanceof APSMediaUnit) {
                if (((APSMediaUnit)event).sourceAdBreak == this) {
                    if (generatedUnits==null) {
                        generatedUnits = new ArrayList<>();
                    }
                    generatedUnits.add((APSMediaUnit)event);
                    eventsToRemove.add(event);
                }
            }
        }
        APSMediaPlayer.getInstance().removeMediaUnits(eventsToRemove);
    }

    // Builds at most one banner overlay per NonLinearAds creative. Resource types are tried in the
    // order html, iframe, script, image, and the first type with an acceptable nonlinear decides;
    // within that type, the nonlinear whose aspect ratio is closest to the banner maximum wins.
    // The overlay then gets its size, AdParameters position, tracking, type-specific parameters,
    // close-button settings and an end point from the suggested duration.
    public ArrayList<APSMediaOverlay> overlaysForNonlinearsInInlineNodes (ArrayList<APSVASTInLineNode> nodes) {
        ArrayList<APSMediaOverlay> ret = new ArrayList<>();
        for (APSVASTInLineNode node : nodes) {
            // Creatives without NonLinearAds are skipped without any error ping.
            for (APSVASTCreativeNode creative : (ArrayList<APSVASTCreativeNode>) (ArrayList) node.creatives()) {
                APSVASTNonLinearAdsNode nlsNode = creative.getNonlinearAds();
                if (nlsNode!=null) {
                    // The nonlinears are grouped by resource type, and a type with no entry is
                    // skipped in the loop below.
                    HashMap<String, ArrayList<APSVASTNonLinearNode>> linearsByType = nlsNode.nonLinearsByType();
                    ArrayList<String> resourceTypes = new ArrayList<>(Arrays.asList("html","iframe","script","image"));
                    APSVASTNonLinearNode bestNonLinear = null;
                    // Starting at Integer.MAX_VALUE makes the first acceptable candidate win,
                    // since its ratio is always closer to the target than that.
                    float bestNonLinearR = (float)Integer.MAX_VALUE;
                    // The target ratio of the banner area, 6.4 with the default 320 by 50.
                    float bannerTargetR  = (float) bannerMaxSizeWidth/(float) bannerMaxSizeHeight;
                    int nonLinearWidth = bannerMaxSizeWidth;
                    int nonLinearHeight = bannerMaxSizeHeight;
                    float nonLinearR;
                    String matchNonLinearType = null;
                    ArrayList<APSVASTNonLinearNode> matchNonLinearList = null;
                    for (int i=0; i<resourceTypes.size(); i++) {
                        matchNonLinearType = resourceTypes.get(i);
                        matchNonLinearList = linearsByType.get(matchNonLinearType);//try matching a specific resource type list
                        if (matchNonLinearList != null) {
                            for (APSVASTNonLinearNode nLinear : matchNonLinearList){
                                // A missing width or height defaults to the maximum size, so a
                                // nonlinear without dimensions matches the target ratio exactly
                                // and always fits.
                                nonLinearWidth = bannerMaxSizeWidth;
                                nonLinearHeight = bannerMaxSizeHeight;
                                if (nLinear.attributes.get("width")!=null) {
                                    nonLinearWidth = Integer.parseInt(nLinear.attributes.get("width"));
                                }
                                if (nLinear.attributes.get("height")!=null) {
                                    nonLinearHeight = Integer.parseInt(nLinear.attributes.get("height"));
                                }
                                // A candidate qualifies if it has a scalable attribute other than
                                // no, or if it fits inside the maximum size. For example, a 728 by
                                // 90 nonlinear without scalable is rejected against 320 by 50, but
                                // with scalable="true" it qualifies.
                                if ((nLinear.attributes.get("scalable")!=null && nLinear.attributes.get("scalable").equals("no") == false)||(nonLinearHeight <= bannerMaxSizeHeight && nonLinearWidth <= bannerMaxSizeWidth)) {
                                    nonLinearR = (float)nonLinearWidth/(float)nonLinearHeight;
                                    // Ties go to the later candidate because of <=. With target
                                    // 6.4, a 300x50 nonlinear (ratio 6.0, off by 0.4) beats a
                                    // 234x60 one (ratio 3.9, off by 2.5).
                                    if (Math.abs(bannerTargetR-nonLinearR) <= Math.abs(bannerTargetR-bestNonLinearR)) {
                                        bestNonLinear = nLinear;
                                        bestNonLinearR = nonLinearR;
                                    }
                                }
                            }
                        }
                        // Stopping at the first type with a match means an image nonlinear is
                        // never chosen while an html, iframe or script one qualifies, even if the
                        // image has a closer ratio.
                        if (bestNonLinear != null) {
                            //found a match - break the loop and create the overlay
                            break;
                        }
                    }
                    // matchNonLinearType still holds the type of the loop pass that found the
                    // match, and it decides the overlay kind below.
                    if (bestNonLinear != null) {
                        //create an overlay from the selected nonlinear
                        APSMediaOverlay overlay = new APSMediaOverlay();
                        // Unspecified lets onTrigger substitute the break's bannerPosition unless
                        // AdParameters supplies a position.
                        overlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionUnspecified;
                        nonLinearWidth = bannerMaxSizeWidth;
                        nonLinearHeight = bannerMaxSizeHeight;
                        if (bestNonLinear.attributes.get("width")!=null) {
                            nonLinearWidth = Integer.parseInt(bestNonLinear.attributes.get("width"));
                        }
                        if (bestNonLinear.attributes.get("height")!=null) {
                            nonLinearHeight = Integer.parseInt(bestNonLinear.attributes.get("height"));
                        }
                        if (this.stretchBannersToMaxSize) {
                            overlay.width = String.valueOf((int) Math.floor(this.bannerMaxSizeWidth));
                            overlay.height = String.valueOf((int) Math.floor(this.bannerMaxSizeHeight));
                        }
                        else {
                            // For example, a 300x60 nonlinear against 320 by 50 gives a 300 by 50
                            // overlay, and with stretching on it would be 320 by 50.
                            overlay.width = String.valueOf((int) Math.floor(Math.min(nonLinearWidth, this.bannerMaxSizeWidth)));
                            overlay.height = String.valueOf((int) Math.floor(Math.min(nonLinearHeight, this.bannerMaxSizeHeight)));
                        }
                        HashMap<String, Object> adParameters;
                        try {
                            // The AdParameters text is read as JSON. Any exception while reading
                            // or parsing, including a non-string xPosition, yPosition or position,
                            // replaces the map with an empty one, so the close-button defaults
                            // apply.
                            adParameters = new Gson().fromJson(bestNonLinear.firstChildNamed("AdParameters").value, HashMap.class);
                            if (adParameters != null) {
                                if (adParameters.get("xPosition") != null) {
                                    overlay.absoluteOffsetX = (String) adParameters.get("xPosition");
                                }
                                if (adParameters.get("yPosition") != null) {
                                    overlay.absoluteOffsetY = (String) adParameters.get("yPosition");
                                }
                                if (adParameters.get("position") != null) {
                                    overlay.position = APSMediaBuilder.positionFromString((String) adParameters.get("position"));
                                }
                            }
                        } catch (Exception e) {
                            adParameters=new HashMap<>();
                            //no json parse
                        }
                        // The nonlinear's tracking events are copied into a fresh map, and then
                        // the inline ad's impression URLs are stored under impression.
                        HashMap<String, ArrayList<String>> trackingUrls = new HashMap<>();
                        HashMap<String, ArrayList<String>> trackingUrls1 = bestNonLinear.trackingURLsByType();
                        if (trackingUrls1!=null) {
                            trackingUrls.putAll(trackingUrls1);
                        }
                        ArrayList<String> impressions = node.impressionURLs();
                        if (impressions!=null) {
                            trackingUrls.put("impression",impressions);
                        }
                        overlay.trackingURLs = trackingUrls;
                        overlay.parameters = new HashMap<>();
                        // Banner overlays carry error URLs with code 502.
                        ArrayList<String> errorURLs = node.errorURLsWithCode(502);
                        String slotType = matchNonLinearType;
                        if (slotType != null) {
                            // Image banners use the image overlay type with the resource URL and
                            // dismiss action, plus click-through, click tracking and error URLs
                            // when present.
                            if (slotType.equals("image")) {
                                overlay.type = "com.minevel.mp.overlays.image";
                                overlay.parameters.put("url", bestNonLinear.imageResource());
                                overlay.parameters.put("dismissAction", this.afterBannerTapped);
                                if (bestNonLinear.clickThrough() != null) {
                                    overlay.parameters.put("clickThrough", bestNonLinear.clickThrough());
                                }
                                if (bestNonLinear.clickTrackingURLs() != null) {
                                    overlay.parameters.put("clickTracking", bestNonLinear.clickTrackingURLs());
                                }
                                if (errorURLs != null) {
                                    overlay.parameters.put("errorTracking", errorURLs);
                                }
                            } else if (Arrays.asList("html","iframe","script").contains(slotType)) {
                                // html, iframe and script banners first look for an adapter
                                // registered for the nonlinear's apiFramework. The identifier is
                                // upper-cased with the US locale, so lower-case attribute values
                                // reach the same adapter name.
                                String apiIdentifier =bestNonLinear.attributes.get("apiFramework");
                                //first check if there's an adapter that can manage this adtype
                                Object specificTypeExtension = null;
                                if (apiIdentifier != null) {
                                    apiIdentifier = apiIdentifier.toUpperCase(Locale.US);
                                    specificTypeExtension = APSMediaPlayer.getInstance().adapterForTypeInGroup("com.minevel.mp.extensions."+apiIdentifier,"com.minevel.mp.frameworkextensions");
                                }
                                if (specificTypeExtension != null) {
                                    try {
                                        // The adapter is called by reflection, through a public
                                        // method named
                                        // configureOverlayfromNodeTypeErrorURLsAdParameters that
                                        // takes the overlay, the nonlinear, the type string, the
                                        // error URL list and the AdParameters map.
                                        Class cls = specificTypeExtension.getClass();
                                        Class cArgs[] = {APSMediaOverlay.class,APSVASTNonLinearNode.class,String.class, ArrayList.class,HashMap.class};
                                        Method m = cls.getMethod("configureOverlayfromNodeTypeErrorURLsAdParameters", cArgs);
                                        m.invoke(specificTypeExtension,overlay,bestNonLinear,slotType,errorURLs,adParameters);
                                    } catch (Exception e) {
                                        APSMediaPlayer.getInstance().trackforEvent(errorURLs,"could not configure nonlinear",APSMediaTrackingEvents.MediaEventType.ERROR);
                                        // If the method cannot be found or invoked, the error URLs
                                        // are pinged and continue moves on to the next creative,
                                        // so no overlay is added for this one.
                                        continue;
                                    }
                                }
                                else {
                                    // Without an adapter, the built-in html overlay is used. Its
                                    // viewport is the nonlinear's declared size, or the maximum
                                    // when undeclared, and the resource is stored under a key
                                    // named after its type, with script as the remaining case.
                                    overlay.type = "com.minevel.mp.overlays.html";
                                    overlay.parameters.put("dismissAction",this.afterBannerTapped);
                                    overlay.parameters.put("viewportWidth",String.valueOf(nonLinearWidth));
                                    overlay.parameters.put("viewportHeight",String.valueOf(nonLinearHeight));
                                    switch (slotType) {
                                        case "html":
                                            overlay.parameters.put("code",bestNonLinear.htmlResource());
                                            break;
                                        case "iframe":
                                            overlay.parameters.put("iframe",bestNonLinear.iframeResource());
                                            break;
                                        default:
                                            overlay.parameters.put("script",bestNonLinear.scriptResource());
                                            break;
                                    }
                                    if (errorURLs != null) {
                                        overlay.parameters.put("errorTracking",errorURLs);
                                    }
                                }
                            }
                        }
                        // The close button is configured only when the break shows close buttons,
                        // AdParameters produced a map, and its closable value is absent or true.
                        // closable must be a JSON boolean, because it is cast to boolean.
                        if (this.showBannerCloseButton == true && adParameters!=null && (adParameters.get("closable")==null || (boolean)adParameters.get("closable")==true)) {
                            //show close button
                            overlay.parameters.put("activationOffset",this.bannerSkipOffset);
                            // Close tracking URLs come from the nonlinear's close events,
                            // collected above.
                            ArrayList<String> closeTrackings = overlay.trackingURLs.get("close");
                            if (closeTrackings!=null) {
                                overlay.parameters.put("tracking",closeTrackings);
                            }
                            if (this.bannerCloseButtonImage !=null) {
                                overlay.parameters.put("image",this.bannerCloseButtonImage);
                            }
                            if (this.bannerCloseButtonBackgroundColor !=null) {
                                overlay.parameters.put("closeBackgroundColor",this.bannerCloseButtonBackgroundColor);
                            }
                            if (this.bannerCloseButtonXColor !=null) {
                                overlay.parameters.put("xColor",this.bannerCloseButtonXColor);
                            }
                            overlay.parameters.put("size",this.bannerCloseButtonSize);
                            overlay.parameters.put("initialAlpha",this.bannerCloseButtonInitialAlpha);
                            overlay.parameters.put("finalAlpha",this.bannerCloseButtonFinalAlpha);
                            if (this.bannerCloseButtonProgressColor !=null) {
                                overlay.parameters.put("progressColor",this.bannerCloseButtonProgressColor);
                            }
                            if (this.bannerCloseButtonTrackColor !=null) {
                                overlay.parameters.put("trackColor",this.bannerCloseButtonTrackColor);
                            }
                            overlay.parameters.put("offsetX",this.bannerCloseButtonOffsetX);
                            overlay.parameters.put("offsetY",this.bannerCloseButtonOffsetY);
                        }
                        else {
                            //dont show close button
                            overlay.parameters.put("show",true);
                        }
                        // durationFromAttributeNamed returns -1 when the attribute cannot be used,
                        // in which case defaultBannerAdBreakDuration applies (10 by default).
                        int duration =  bestNonLinear.durationFromAttributeNamed("minSuggestedDuration");
                        if (duration==-1) {
                            duration=this.defaultBannerAdBreakDuration;
                        }
                        // The end point is the duration prefixed with +, for example "+10" with
                        // the default duration, while the start point is set later in onTrigger.
                        overlay.setEndPoint("+"+duration);
                        overlay.fadeInDuration=this.bannerFadeInDuration;
                        ret.add(overlay);
                    } else {
                        //no nonlinear found
                        ArrayList<String> errorURLs = node.errorURLsWithCode(503);
                        APSMediaPlayer.getInstance().trackforEvent(errorURLs,"could not select nonlinear",APSMediaTrackingEvents.MediaEventType.ERROR);
                    }
                }
            }
        }
        return ret;
    }

    // Attaches this break's breakStart URLs to the launch list of the first element and its
    // breakEnd URLs to the finish list of the last element, creating maps and lists as needed.
    // Elements must be APSMediaTrackableObject instances, and this.trackingURLs must be non-null.
    // With a single element, both sets go onto it, and a null or empty array is left alone.
    public void setAdBreakTrackingForArray(ArrayList<?> array) {
        if (array!=null && array.size()>0) {
            if (this.trackingURLs.get("breakStart")!=null) {
                HashMap<String,ArrayList<String>> trackingUrls = ((APSMediaTrackableObject)array.get(0)).trackingURLs;
                if (trackingUrls==null) {
                    trackingUrls = new HashMap<>();
                    ((APSMediaTrackableObject)array.get(0)).trackingURLs=trackingUrls;
                }
                // Existing launch URLs stay, and the break URLs are appended after them.
                ArrayList<String> launchUrls = trackingUrls.get("launch");
                if (launchUrls==null) {
                    launchUrls = new ArrayList<>();
                }
                launchUrls.addAll(trackingURLs.get("breakStart"));
                trackingUrls.put("launch",launchUrls);
            }
            if (this.trackingURLs.get("breakEnd") != null) {
                HashMap<String,ArrayList<String>> trackingUrls = ((APSMediaTrackableObject)array.get(array.size()-1)).trackingURLs;
                if (trackingUrls==null) {
                    trackingUrls = new HashMap<>();
                    ((APSMediaTrackableObject)array.get(array.size()-1)).trackingURLs=trackingUrls;
                }
                ArrayList<String> finishUrls = trackingUrls.get("finish");
                if (finishUrls==null) {
                    finishUrls = new ArrayList<>();
                }
                finishUrls.addAll(trackingURLs.get("breakEnd"));
                trackingUrls.put("finish",finishUrls);
            }
        }
    }

    // Pings the break's error URLs with [ERROR_CODE] replaced by the code; for example, a URL
    // ending err=[ERROR_CODE] ends err=1006 for code 1006. The replacement works on a copy, so the
    // stored URLs keep the macro for later errors, and nothing is sent when the break has no error
    // URLs.
    public void trackErrorWithCode(int errorCode, String msg) {
        if (trackingURLs.get("error")!=null)  {
            ArrayList<String> urls = new ArrayList<>(trackingURLs.get("error"));
            for (int i=0 ; i<urls.size() ; i++) {
                urls.set(i,urls.get(i).replace("[ERROR_CODE]",String.valueOf(errorCode)));
            }
            APSMediaPlayer.getInstance().trackforEvent(urls,msg, APSMediaTrackingEvents.MediaEventType.ERROR);
        }
    }

    // Converts each inline ad into media units. An ad gets a URL-less fallback unit for each
    // Extension whose Fallback is true; otherwise it gets one unit per linear creative with a
    // playable media file, carrying click, countdown, icon and skip overlays plus the ad's
    // tracking and error URLs. The buffet list is attached to every linear unit, and nodes must be
    // non-null.
    public ArrayList<APSMediaUnit> unitsForLinearsInInlineNodesWithBuffet(ArrayList<APSVASTInLineNode> nodes, ArrayList<APSMediaUnit> buffet) {
        //for every node, convert its linears into units
        ArrayList<APSMediaUnit> ret = new ArrayList<>();
        for (APSVASTInLineNode node : nodes) {
            // This flag decides whether the linears of the node are converted; a true Fallback
            // extension clears it.
            boolean shouldReportError = true;
            int sourceIndex = node.sourceIndex;
            String sourceUrl = node.sourceUrl;
            String adId =  node.adId;
            if (node.firstChildNamed("Extensions")!=null) {
                // Every Extension is checked, so two Extensions with Fallback set to true produce
                // two fallback units.
                ArrayList<APSVASTXMLNode> extensions = (ArrayList<APSVASTXMLNode>) (ArrayList) node.firstChildNamed("Extensions").childrenNamed("Extension");
                for (APSVASTXMLNode extension : extensions) {
                    if (extension.firstChildNamed("Fallback")!=null) {
                        if (extension.firstChildNamed("Fallback").value.equals("true")) {
                            //add a fallback unit without url that carries the impression tracking of this node
                            APSMediaUnit newUnit = new APSMediaUnit();
                            newUnit.url=null; //the url will be null
                            // The fallback unit carries only the ad's impression URLs, under
                            // launch, and the debug flag. It gets no overlays, metadata or buffet
                            // here.
                            newUnit.trackingURLs = new HashMap<>();
                            //add tracking urls
                            ArrayList<String> impressionUrls = node.impressionURLs();
                            if (impressionUrls!=null) {
                                newUnit.trackingURLs.put("launch",impressionUrls);
                            }
                            newUnit.debug = debugMode;
                            ret.add(newUnit);
                            //a fallback unit has been added, so the linears of this node are skipped
                            shouldReportError=false;
                        }
                    }
                }
            }
            if (shouldReportError) {
                // Every linear creative of the node becomes its own unit, so an ad with two
                // linears yields two units.
                for (APSVASTCreativeNode creative: (ArrayList<APSVASTCreativeNode>) (ArrayList) node.creatives()) {
                    APSVASTLinearNode linear = creative.getLinear();
                    if (linear != null) {
                        //dictionary with mimetypes
                        HashMap<String, ArrayList<APSVASTMediaFileNode>> mediaFilesArray = new HashMap<>();
                        // Media files are grouped by their type attribute, keeping document order
                        // within each group.
                        if (linear.mediaFiles()!=null) {
                            for ( APSVASTMediaFileNode mediaFile : (ArrayList<APSVASTMediaFileNode>) (ArrayList) linear.mediaFiles() ) {
                                ArrayList<APSVASTMediaFileNode> mediaFiles=mediaFilesArray.get(mediaFile.type());
                                if (mediaFiles==null) {
                                    mediaFiles= new ArrayList<>();
                                }
                                mediaFiles.add(mediaFile);
                                mediaFilesArray.put(mediaFile.type(),mediaFiles);
                            }
                        }
                        ArrayList<APSVASTMediaFileNode> preferredMediaFiles = null;
                        // The first preferred type present wins, and within it the first media
                        // file; both branches below pick the same element. For example, files of
                        // type video/webm and then video/mp4 yield the mp4 file, since webm is not
                        // in the default list.
                        for (String mimeType : prefferedVideoMimeTypes) {
                            if (mediaFilesArray.get(mimeType)!=null) {
                                //at least one media file
                                preferredMediaFiles = mediaFilesArray.get(mimeType);
                                break;
                            }
                        }
                        APSVASTMediaFileNode selectedMediaFile = null;
                        if (preferredMediaFiles!=null) {
                            if (preferredMediaFiles.size() == 1) {
                                selectedMediaFile = preferredMediaFiles.get(0);
                            } else if (preferredMediaFiles.size() > 1) {
                                selectedMediaFile = preferredMediaFiles.get(0);
                            }
                        }
                        if (selectedMediaFile!=null) {
                            APSMediaUnit newUnit = new APSMediaUnit();
                            newUnit.controlsDisplay=this.controlsDisplayForAds;
                            newUnit.controlsParameters=this.controlsParametersForAds;
                            // A media URL that the sanitizer rejects skips this creative without
                            // an error ping.
                            newUnit.url= VPUtilities.sanitizeUnitUrl(selectedMediaFile.url());
                            if (newUnit.url==null) {
                                //mediafile was not valid
                                continue;
                            }
                            // Pod units receive the buffet units built earlier in onTrigger, while
                            // buffet units themselves get null.
                            newUnit.buffet=buffet;
                            if (newUnit.metadata==null) {
                                newUnit.metadata = new HashMap<>();
                            }
                            // The source index, URL and ad id were stamped onto the inline node in
                            // adsForRootWithWrappers.
                            newUnit.metadata.put("source_index",sourceIndex);
                            newUnit.metadata.put("source_url",sourceUrl);
                            newUnit.metadata.put("ad_id",adId);
                            String clickThrough = linear.clickThrough();
                            // A click-through adds a fullscreen button overlay over the ad. The
                            // zIndex values 0, 1, 2 and 9000 used below layer it under the
                            // countdown, the icons and the skip button.
                            if (clickThrough!=null) {
                                //clickThrough is available
                                APSMediaOverlay unitOverlay = new APSMediaOverlay();
                                unitOverlay.type = "button";
                                unitOverlay.setStartPoint("0");
                                unitOverlay.setEndPoint("100%");
                                unitOverlay.zIndex = 0;
                                unitOverlay.position= APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionFullscreen;
                                unitOverlay.parameters= new HashMap<>();
                                unitOverlay.parameters.put("clickThrough",clickThrough);
                                unitOverlay.parameters.put("dismissAction",afterVideoAdTapped);
                                // skip_tracking is set on each helper overlay added to the unit:
                                // button, countdown, icons and skip.
                                unitOverlay.metadata.put("skip_tracking","true");
                                newUnit.metadata.put("ad_url",clickThrough);
                                ArrayList<String> clickTrackingUrls = linear.clickTrackingURLs();
                                if (clickTrackingUrls!=null) {
                                    unitOverlay.parameters.put("clickTracking",clickTrackingUrls);
                                }
                                newUnit.addOverlay(unitOverlay);
                            }
                            if (this.showCountdown == true) {
                                APSMediaOverlay countdownOverlay = new APSMediaOverlay();
                                countdownOverlay.type = "com.minevel.mp.overlays.text";
                                countdownOverlay.position = this.countdownPosition;
                                countdownOverlay.width = this.countdownWidth;
                                countdownOverlay.height = this.countdownHeight;
                                countdownOverlay.zIndex = 1;
                                countdownOverlay.setStartPoint("0");
                                countdownOverlay.setEndPoint("100%");
                                countdownOverlay.parameters = new HashMap<>();
                                if (this.countdownText != null) {
                                    countdownOverlay.parameters.put("text", this.countdownText);
                                }
                                if (this.countdownFont != null) {
                                    countdownOverlay.parameters.put("font", this.countdownFont);
                                }
                                if (this.countdownSize != null) {
                                    countdownOverlay.parameters.put("size", this.countdownSize);
                                }
                                if (this.countdownColor != null) {
                                    countdownOverlay.parameters.put("color", this.countdownColor);
                                }
                                countdownOverlay.metadata.put("skip_tracking","true");
                                newUnit.addOverlay(countdownOverlay);
                            }
                            APSVASTIconNode iconNode;
                            // Only the first icon under each key of icons() is used, and only when
                            // it has a static resource.
                            for (String icon: linear.icons().keySet()) {
                                if ((iconNode = (APSVASTIconNode) ((ArrayList) linear.icons().get(icon)).get(0)).staticResource() != null){
                                    APSMediaOverlay iconOverlay = new APSMediaOverlay();
                                    iconOverlay.type = "com.minevel.mp.overlays.image";
                                    iconOverlay.parameters = new HashMap<>();
                                    iconOverlay.parameters.put("url", iconNode.staticResource());
                                    iconOverlay.parameters.put("show", true);
                                    if (iconNode.clickThrough() != null) {
                                        iconOverlay.parameters.put("clickThrough", iconNode.clickThrough());
                                    }
                                    if (iconNode.clickTrackingURLs() != null) {
                                        iconOverlay.parameters.put("clickTracking", iconNode.clickTrackingURLs());
                                    }
                                    if (iconNode.viewTrackingURLs() != null) {
                                        iconOverlay.parameters.put("viewTracking", iconNode.viewTrackingURLs());
                                    }
                                    float ar;
                                    // The width attribute divided by the height attribute gives
                                    // the overlay width as a multiple of its height. Both
                                    // attributes must be integer strings, or parseInt throws and
                                    // the whole conversion stops. For example, 60 by 20 gives
                                    // "3.00h", and with the default 10 percent the height is
                                    // "10.00%".
                                    ar = (float)Integer.parseInt(iconNode.attributes.get("width"))/Integer.parseInt(iconNode.attributes.get("height"));
                                    iconOverlay.width = String.format(Locale.ENGLISH,"%.2f",ar) + "h";
                                    iconOverlay.height = String.format(Locale.ENGLISH,"%.2f",this.defaultIconHeightPercentage) + "%";
                                    iconOverlay.metadata.put("skip_tracking","true");
                                    // Without an offset the icon starts at 0; with a duration it
                                    // ends at offset plus duration, and otherwise at 100%. For
                                    // example, offset 5 and duration 10 give start "5" and end
                                    // "15".
                                    int offset = iconNode.durationFromAttributeNamed("offset");
                                    if (offset==-1) {
                                        offset=0;
                                    }
                                    iconOverlay.setStartPoint(String.valueOf(offset));
                                    int endOffSet = iconNode.durationFromAttributeNamed("duration");
                                    if (endOffSet==-1) {
                                        iconOverlay.setEndPoint("100%");
                                    }
                                    else
                                    {
                                        iconOverlay.setEndPoint(String.valueOf(offset+endOffSet));
                                    }
                                    // xl and yt pick the corner: 1 means left or top, 0 means
                                    // right or bottom. Numeric positions keep the top-left corner
                                    // and add an absolute offset.
                                    int xl=1; int yt=1; //topleft
                                    if (iconNode.attributes.get("xPosition") == null || iconNode.attributes.get("xPosition").equals("left")) {//left alignment
                                        xl = 1;
                                    }
                                    else if (iconNode.attributes.get("xPosition").equals("right")) {//right alignment
                                        xl = 0;
                                    }
                                    else { //absolute positioning
                                        xl = 1;
                                        // A numeric xPosition is expressed in icon heights: x 30
                                        // with height 20 gives "1.50h".
                                        iconOverlay.absoluteOffsetX = String.format(Locale.ENGLISH,"%.2f",(float)Float.parseFloat(iconNode.attributes.get("xPosition"))/(float)Float.parseFloat(iconNode.attributes.get("height"))) + "h";
                                    }
                                    if (iconNode.attributes.get("yPosition") == null || iconNode.attributes.get("yPosition").equals("top")) {//top alignment
                                        yt = 1;
                                    }
                                    else if (iconNode.attributes.get("yPosition").equals("bottom")) { //bottom alignment
                                        yt = 0;
                                    }
                                    else { //absolute positioning
                                        yt = 1;
                                        // A numeric yPosition is scaled by the icon height
                                        // percentage: y 40 with height 20 and the 10 percent
                                        // default gives 40 × 10 / 20 = "20.00%".
                                        iconOverlay.absoluteOffsetY = String.format(Locale.ENGLISH, "%.2f",(float)Float.parseFloat(iconNode.attributes.get("yPosition")) * this.defaultIconHeightPercentage / (float)Float.parseFloat(iconNode.attributes.get("height"))) + "%";
                                    }
                                    iconOverlay.zIndex = 2;
                                    if (xl==1) { //left alignment
                                        if (yt == 1) { //top left
                                            iconOverlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopLeft;
                                        } else { //bottom left
                                            iconOverlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottomLeft;
                                        }
                                    }
                                    else {//right alignment
                                        if (yt == 1) { //top right
                                            iconOverlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionTopRight;
                                        } else { //bottom right
                                            iconOverlay.position = APSMediaOverlay.APSMediaOverlayPosition.kAPSMediaOverlayPositionBottomRight;
                                        }
                                    }
                                    iconOverlay.fadeInDuration=this.iconFadeInDuration;
                                    newUnit.addOverlay(iconOverlay);
                                }
                            }
                            //collect the tracking urls of the linear, the impressions and the errors
                            HashMap<String, ArrayList<String>> trackingUrls = new HashMap<>();
                            // Unit tracking is the linear's events plus impression URLs and error
                            // URLs with code 400. Any impression or error key already in the
                            // linear's map is overwritten by these two.
                            HashMap<String, ArrayList<String>> trackingUrls1 = linear.trackingURLsByType();
                            if (trackingUrls1!=null) {
                                trackingUrls.putAll(trackingUrls1);
                            }
                            ArrayList<String> impressions = node.impressionURLs();
                            if (impressions!=null)
                            {
                                trackingUrls.put("impression",impressions);
                            }
                            ArrayList<String> errorURLs = node.errorURLsWithCode(400);
                            if (errorURLs!=null) {
                                trackingUrls.put("error",errorURLs);
                            }
                            newUnit.trackingURLs = trackingUrls;
                            //skip button
                            int skipOffset=this.defaultSkipOffset;
                            // A skipoffset attribute replaces the default entirely. If it parses
                            // neither as a time nor as a usable percentage, the result is -1 and
                            // no skip button is added, even when defaultSkipOffset is set.
                            if (linear.attributes.get("skipoffset")!=null) {
                                //skipoffset as a time value
                                skipOffset=linear.durationFromAttributeNamed("skipoffset");
                                //else if skip offset exists as percentage
                                if (skipOffset==-1 && linear.attributes.get("skipoffset").contains("%")) {
                                    // Percentage offsets need the Duration child: a Duration of 30
                                    // and skipoffset 25% give floor(30 × 0.25) = 7. The percentage
                                    // must be an integer, since parseInt throws on a value like
                                    // 12.5.
                                    int duration =-1;
                                    //skip offset is in percent format, check if Duration is present in the Linear
                                    if (linear.firstChildNamed("Duration")!=null) {
                                        duration = linear.firstChildNamed("Duration").duration();
                                    }
                                    if (duration!=-1) {
                                        //linear contained duration, calculate the skipoffset in seconds
                                        skipOffset=(int)Math.floor((float)duration * ((float)Integer.parseInt(linear.attributes.get("skipoffset").replace("%",""))/100.0f));
                                    }
                                }
                            }
                            // A skip overlay is added for any resolved offset; 0 counts, but -1
                            // does not.
                            if (skipOffset != -1) {
                                APSMediaOverlay unitOverlay = new APSMediaOverlay();
                                unitOverlay.type = "com.minevel.mp.overlays.skip";
                                unitOverlay.position = this.skipButtonPosition;
                                unitOverlay.width = skipButtonWidth;
                                unitOverlay.height = skipButtonHeight;
                                unitOverlay.setStartPoint("0");
                                unitOverlay.setEndPoint("100%");
                                unitOverlay.parameters = new HashMap<>();
                                unitOverlay.parameters.put("defaultOffset", skipOffset);
                                unitOverlay.parameters.put("position", this.skipButtonProgressPosition);
                                unitOverlay.parameters.put("radius", this.skipButtonBorderRadius);
                                unitOverlay.parameters.put("padding", this.skipButtonPadding);
                                if (this.skipButtonText != null) {
                                    unitOverlay.parameters.put("text", this.skipButtonText);
                                }
                                if (this.skipButtonTextColor != null) {
                                    unitOverlay.parameters.put("textColor", this.skipButtonTextColor);
                                }
                                if (this.skipButtonProgressCircleColor != null) {
                                    unitOverlay.parameters.put("circleColor", this.skipButtonProgressCircleColor);
                                }
                                if (this.skipButtonProgressCircleTextColor != null) {
                                    // skipButtonTextColor and the progress circle text color both
                                    // write the textColor key. The circle value is written later
                                    // and wins when both are set.
                                    unitOverlay.parameters.put("textColor", this.skipButtonProgressCircleTextColor);
                                }
                                if (this.skipButtonProgressCircleTrackColor != null) {
                                    unitOverlay.parameters.put("trackColor", this.skipButtonProgressCircleTrackColor);
                                }
                                if (this.skipButtonBorderColor != null) {
                                    unitOverlay.parameters.put("borderColor", this.skipButtonBorderColor);
                                }
                                if (this.skipButtonBackgroundColor != null) {
                                    unitOverlay.parameters.put("color", this.skipButtonBackgroundColor);
                                }
                                unitOverlay.metadata.put("skip_tracking", "true");
                                // 9000 places the skip button above every other overlay built
                                // here.
                                unitOverlay.zIndex = 9000;
                                newUnit.addOverlay(unitOverlay);
                            }
                            newUnit.debug = debugMode;
                            // Units follow node and creative order, with fallback units in place
                            // of their node's linears.
                            ret.add(newUnit);
                        } else {
                            // Error code 403 is used when the linear has no media file of a
                            // preferred type.
                            APSMediaPlayer.getInstance().trackforEvent(node.errorURLsWithCode(403),"Couldn't pick media file",APSMediaTrackingEvents.MediaEventType.ERROR);
                        }
                    }
                }
            }
        }
        return ret;
    }
}
