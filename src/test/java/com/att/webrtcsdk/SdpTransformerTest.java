/*
 * Runs SdpTransformer over one fixed two-section description and checks each rewrite on its own.
 * The rewrites cover moving the chosen codec's payload to the front of its m-line, adding start or
 * average bit rates, dropping IPv6 candidates and rewriting setup lines. Detection of video and
 * hold is checked too, as is the static transformCodecs that applies settings to a
 * SessionDescription.
 */
package com.att.webrtcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class SdpTransformerTest {
    /**
     * Audio lists opus 111 before ISAC 103, and video lists VP8 100, VP9 101 and H264 107; the
     * candidates cover full IPv6, short IPv6 and IPv4, and sendonly marks the description as held.
     */
    private static final String SDP = "v=0\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n"
            + "a=setup:actpass\r\n"
            + "a=rtpmap:111 opus/48000/2\r\n"
            + "a=fmtp:111 minptime=10\r\n"
            + "a=rtpmap:103 ISAC/16000\r\n"
            + "a=candidate:1 1 udp 2122260223 2001:0db8:0000:0000:0000:ff00:0042:8329 50000 typ host\r\n"
            + "a=candidate:2 1 udp 2122260223 fe80::1 50001 typ host\r\n"
            + "a=candidate:3 1 udp 2122260223 192.168.1.2 50002 typ host\r\n"
            + "m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\n"
            + "a=setup:active\r\n"
            + "a=mid:video\r\n"
            + "a=sendonly\r\n"
            + "a=rtpmap:100 VP8/90000\r\n"
            + "a=rtpmap:101 VP9/90000\r\n"
            + "a=rtpmap:107 H264/90000\r\n";

    @Test
    public void codecPreferenceAndStartBitRates() {
        // H264 at 800 moves 107 to the front and inserts an fmtp line straight after its rtpmap.
        String h264 = new SdpTransformer(SDP).setVideoCodec(VideoCodec.H264, 800).transform();
        assertTrue(h264.contains("m=video 9 UDP/TLS/RTP/SAVPF 107 100 101\r\n"));
        assertTrue(h264.contains("a=rtpmap:107 H264/90000\r\na=fmtp:107 x-google-start-bitrate=800\r\n"));

        // VP8 is already first, so the line is unchanged, and with no rate given no bit-rate line
        // is added.
        String vp8 = new SdpTransformer(SDP).setVideoCodec(VideoCodec.VP8).transform();
        assertTrue(vp8.contains("m=video 9 UDP/TLS/RTP/SAVPF 100 101 107\r\n"));
        assertFalse(vp8.contains("x-google-start-bitrate"));

        String opus = new SdpTransformer(SDP).setAudioCodec(AudioCodec.OPUS, 32).transform();
        // The 32 given for opus becomes maxaveragebitrate=32000, appended to the existing fmtp
        // line after a semicolon.
        assertTrue(opus.contains("a=fmtp:111 minptime=10; maxaveragebitrate=32000\r\n"));
        assertTrue(opus.contains("m=audio 9 UDP/TLS/RTP/SAVPF 111 103\r\n"));

        // ISAC is preferred, and its bit rate is left alone.
        String isac = new SdpTransformer(SDP).setAudioCodec(AudioCodec.ISAC, 32).transform();
        assertTrue(isac.contains("m=audio 9 UDP/TLS/RTP/SAVPF 103 111\r\n"));
        assertFalse(isac.contains("maxaveragebitrate"));
    }

    @Test
    public void candidatesAndSetupLines() {
        String noIpv6 = new SdpTransformer(SDP).removeIPv6Candidates().transform();
        assertFalse(noIpv6.contains("2001:0db8"));
        // Only the full eight-group form is removed.
        assertTrue(noIpv6.contains("fe80::1"));
        assertTrue(noIpv6.contains("192.168.1.2"));

        String actpass = new SdpTransformer(SDP).changeSetupToActPass().transform();
        assertFalse(actpass.contains("a=setup:active"));
        // The existing actpass line plus the rewritten active line give two matches; counting by
        // split works because neither match is at the very end of the text.
        assertEquals(2, actpass.split("a=setup:actpass").length - 1);
        String passive = new SdpTransformer(SDP).changeSetupToPass().transform();
        // Both setup lines, actpass and active, become passive.
        assertEquals(2, passive.split("a=setup:passive").length - 1);
    }

    @Test
    public void videoAndHoldDetection() {
        SdpTransformer transformer = new SdpTransformer(SDP);
        assertTrue(transformer.containsVideo());
        assertTrue(transformer.isHeld());
        assertFalse(SdpTransformer.containsVideo("v=0\r\nm=audio 9 RTP/AVP 0\r\n"));
        // sendrecv on its own does not count as held.
        assertFalse(new SdpTransformer("v=0\r\na=sendrecv\r\n").isHeld());
    }

    @Test
    public void transformCodecsKeepsTypeAndAppliesVideoOnlyForVideoCalls() {
        SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, SDP);
        PeerConnectionFactorySettings.Builder h264 = new PeerConnectionFactorySettings.Builder(MediaType.AUDIO)
                .setVideoCodec(VideoCodec.H264).setAudioCodec(AudioCodec.ISAC);

        // AUDIO settings apply the audio preference, 103 ahead of 111, but leave the video line in
        // its original order despite the H264 setting; the type stays ANSWER.
        SessionDescription audioOnly = SdpTransformer.transformCodecs(answer, h264.build());
        assertEquals(SessionDescription.Type.ANSWER, audioOnly.type);
        assertTrue(audioOnly.description.contains("SAVPF 103 111\r\n"));
        assertTrue(audioOnly.description.contains("SAVPF 100 101 107\r\n"));

        // With AUDIO_VIDEO the H264 preference is applied as well.
        SessionDescription video = SdpTransformer.transformCodecs(answer,
                new PeerConnectionFactorySettings.Builder(MediaType.AUDIO_VIDEO).setVideoCodec(VideoCodec.H264).build());
        assertTrue(video.description.contains("SAVPF 107 100 101\r\n"));
    }
}
