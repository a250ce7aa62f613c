package info.codecheck.android.uk.model;

/**
 * The answer of the IP data lookup (IPDataInterface); nothing of it is read.
 */
public class IpDataResponse {
}
