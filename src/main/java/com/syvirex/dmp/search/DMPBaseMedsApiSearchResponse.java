package com.syvirex.dmp.search;

/**
 * Common base of the two online search responses (DHA and DMP), so search results can hold
 * either; callers tell them apart with instanceof.
 */
public abstract class DMPBaseMedsApiSearchResponse {
}
