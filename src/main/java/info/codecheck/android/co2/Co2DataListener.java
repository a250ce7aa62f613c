package info.codecheck.android.co2;

import info.codecheck.android.co2.pojo.CarbonFootPrint;

/**
 * Receives the outcome of a CO2 lookup for one product.
 */
public interface Co2DataListener {
    void onCo2DataReceivedSuccess(CarbonFootPrint carbonFootPrint);

    void onCo2DataNotAvailable();

    void onCo2DataNetworkError();
}
