/*
 * Carries one ingredient's name, amount and CO2 value across an intent as a Parcelable. The boxed
 * fields may be null and stay null after the trip.
 */
package info.codecheck.android.co2;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One ingredient's share of a product's CO2 value, handed to the detail screen in a parcelable
 * list.
 */
public class CarbonFootPrintIngredientData implements Parcelable {
    private String ingredientName;
    private Double amount;
    private Integer co2Value;

    public CarbonFootPrintIngredientData() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them; changing one side without the other
     * mixes up the values.
     */
    protected CarbonFootPrintIngredientData(Parcel in) {
        ingredientName = in.readString();
        amount = (Double) in.readValue(Double.class.getClassLoader());
        co2Value = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR by name to rebuild the objects, including each element
     * of a parcelable array list.
     */
    public static final Creator<CarbonFootPrintIngredientData> CREATOR = new Creator<CarbonFootPrintIngredientData>() {
        @Override
        public CarbonFootPrintIngredientData createFromParcel(Parcel in) {
            return new CarbonFootPrintIngredientData(in);
        }

        @Override
        public CarbonFootPrintIngredientData[] newArray(int size) {
            return new CarbonFootPrintIngredientData[size];
        }
    };

    public String getIngredientName() {
        return ingredientName;
    }

    public void setIngredientName(String ingredientName) {
        this.ingredientName = ingredientName;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Integer getCo2Value() {
        return co2Value;
    }

    public void setCo2Value(Integer co2Value) {
        this.co2Value = co2Value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ingredientName);
        // writeValue tags each value with its type, so a null amount or CO2 value is written and
        // read back as null.
        dest.writeValue(amount);
        dest.writeValue(co2Value);
    }
}
