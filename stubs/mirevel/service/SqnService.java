package mirevel.service;

import mirevel.web.TdWebAdapter;

/**
 * Stand-in for the mirevel platform: a rising number per key, kept as the channel's request counter keeps it.
 */
public class SqnService extends TdWebAdapter.TdWebReqCounter {
}
