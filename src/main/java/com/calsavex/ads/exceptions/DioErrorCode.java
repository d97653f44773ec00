/*
 * The codes a DIOError carries to say why no ad came.
 */
package com.calsavex.ads.exceptions;

/**
 * Why a request or a load gave no ad.
 */
public enum DioErrorCode {
    ErrorNoAds,
    ErrorNoFill,
    ErrorMisc,
    ErrorLoadingProviderMoreThanOnce,
    ErrorNoDataSectionInResponse
}
