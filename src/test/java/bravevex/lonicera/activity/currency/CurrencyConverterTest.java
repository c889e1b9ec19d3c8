/*
 * Tests the currency converter reached from the exchange-rate screen. The first test checks the
 * Chinese Yuan row at the screen's opening amount. It then types 71 in the calculator the row
 * opens, and checks that the other rows are converted from that. The second test feeds the
 * converter a chooser result that adds CHF, and checks that the new row is converted. The `value`
 * helper reads a row's shown figure after laying the screen out.
 */
package bravevex.lonicera.activity.currency;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;
import bravevex.lonicera.model.Currency;
import bravevex.lonicera.model.CurrencyRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The converter from the exchange rates: an amount in one currency shown in the others. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {

    /**
     * Lays out the whole window first so that the RecyclerView has bound rows. It then reads
     * value_tv from the row that shows the name.
     */
    static String value(RecyclerView list, String name) {
        Screens.layout(list.getRootView());
        return ((TextView) Screens.row(list, name).findViewById(R.id.value_tv)).getText().toString();
    }

    @Test
    public void convertsAnAmountWithTheRates() {
        MainActivity main = Screens.main(4).get();
        // Main's tab 4 holds the exchange-rate entry inside second_ll. Title action 0 on the rates
        // screen opens the converter.
        Screens.click(main.findViewById(R.id.second_ll), main.getString(R.string.currency_exchange_rate));
        ExchangeRateActivity rates = Screens.next(main, ExchangeRateActivity.class);
        Screens.titleAction(rates, 0).performClick();
        CurrencyConverterActivity converter = Screens.next(rates, CurrencyConverterActivity.class);
        RecyclerView list = converter.findViewById(R.id.currency_lv);
        // At 7.1 CNY to the dollar, the opening 710.00 equals 100 in the base currency.
        assertEquals("¥ 710.00", value(list, "Chinese Yuan"));
        Screens.row(list, "Chinese Yuan").findViewById(R.id.item_ll).performClick();
        CalculatorActivity calc = Screens.next(converter, CalculatorActivity.class);
        // The calculator is cleared first, so that the typed 7 and 1 make 71 and are not added to
        // the value it opened with.
        calc.findViewById(R.id.bt_clear).performClick();
        calc.findViewById(R.id.bt_07).performClick();
        calc.findViewById(R.id.bt_01).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        Screens.returnResult(converter, calc);
        assertEquals("¥ 71.00", value(list, "Chinese Yuan"));
        // The new value 71 CNY divided by 7.1 gives $10.00. That is then 9.20 in euros.
        assertEquals("$ 10.00", value(list, "US Dollar"));
        assertEquals("€ 9.20", value(list, "Euro"));
    }

    @Test
    public void aCurrencyAddedFromTheChooserIsConverted() {
        CurrencyConverterActivity converter = Screens.settle(Robolectric.buildActivity(CurrencyConverterActivity.class).setup().get());
        Screens.titleAction(converter, 0).performClick();
        // Title action 0 starts the chooser. Its result is not produced by running it; instead, a
        // list of USD, CNY and CHF is sent back under "currencies", the extra the converter reads.
        Intent chooser = Shadows.shadowOf(converter).getNextStartedActivity();
        ArrayList<Currency> chosen = new ArrayList<>(CurrencyRepository.filterByCodes(converter, Arrays.asList("USD", "CNY", "CHF")));
        Shadows.shadowOf(converter).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("currencies", chosen));
        RecyclerView list = converter.findViewById(R.id.currency_lv);
        // The added Swiss Franc gets a row converted from the same opening amount.
        assertEquals("Fr 88.00", value(list, "Swiss Franc"));
    }
}
