/*
 * Picks which customs authority handles filings by matching each injected implementation's name()
 * against the configured app.customs-authority value, falling back to NCUSTOMS when the property
 * is unset. Both methods read the same list and name, so their views of the selection agree.
 */
package dalmelia.ccustoms.authority;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 설정값(app.customs-authority)에 맞는 세관 당국을 선택.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class CustomsAuthorityRouter {

    private final List<CustomsAuthority> authorities;

    @Value("${app.customs-authority:NCUSTOMS}")
    private String selectedName;

    /**
     * Matching ignores case, so "ncustoms" selects NCUSTOMS. The result is empty when nothing
     * matches, and is the first match in list order if several do.
     */
    public Optional<CustomsAuthority> selected() {
        return authorities.stream()
                .filter(a -> a.name().equalsIgnoreCase(selectedName))
                .findFirst();
    }

    /** 모든 당국의 설정 여부와 선택 여부 */
    public List<AuthorityInfo> listAll() {
        return authorities.stream()
                .map(a -> new AuthorityInfo(
                        a.name(),
                        a.displayName(),
                        a.isConfigured(),
                        a.name().equalsIgnoreCase(selectedName)))
                .toList();
    }

    public record AuthorityInfo(String name, String displayName, boolean configured, boolean selected) {}
}
