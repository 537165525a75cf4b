package dalmelia.ccustoms.update;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 원격 manifest JSON 스키마.
 *
 * <pre>
 * {
 *   "latest": "1.6.0",
 *   "released_at": "2026-06-01T00:00:00Z",
 *   "minimum_required": "1.5.0",
 *   "mandatory": false,
 *   "download_url": "https://...",
 *   "sha256": "...",
 *   "size_bytes": 12345678,
 *   "release_notes": ["...", "..."]
 * }
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record UpdateManifest(
        String latest,
        @JsonProperty("released_at") String releasedAt,
        @JsonProperty("minimum_required") String minimumRequired,
        boolean mandatory,
        @JsonProperty("download_url") String downloadUrl,
        String sha256,
        @JsonProperty("size_bytes") Long sizeBytes,
        @JsonProperty("release_notes") List<String> releaseNotes
) {
}
