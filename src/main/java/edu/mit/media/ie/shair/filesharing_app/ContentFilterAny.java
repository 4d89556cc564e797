/*
 * Content filter whose match() accepts every ContentHeader without looking at it, so it selects
 * all content.
 */
package edu.mit.media.ie.shair.filesharing_app;

import edu.mit.media.ie.shair.middleware.common.ContentFilter;
import edu.mit.media.ie.shair.middleware.common.ContentHeader;

public class ContentFilterAny implements ContentFilter {
    private static final long serialVersionUID = -4083576585486563811L;

    @Override
    public boolean match(ContentHeader header) {
        return true;
    }
}
