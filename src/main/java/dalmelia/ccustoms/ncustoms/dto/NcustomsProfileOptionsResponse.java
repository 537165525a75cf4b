package dalmelia.ccustoms.ncustoms.dto;

import java.util.List;

/**
 * Response listing the selectable user codes and writers, each given as an id paired with its
 * display name.
 */
public record NcustomsProfileOptionsResponse(
        List<UserCodeOption> userCodes,
        List<WriterOption> writers
) {
    public record UserCodeOption(String userCode, String userName) {}
    public record WriterOption(String writerId, String writerName) {}
}
