package bravevex.lonicera.activity.currency;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bravevex.lonicera.R;
import bravevex.lonicera.Screens;
import bravevex.lonicera.activity.calculator.CalculatorActivity;
import bravevex.lonicera.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The converter from the exchange rates: an amount in one currency shown in the others. */
@RunWith(RobolectricTestRunner.class)
public class CurrencyConverterTest {

    static String value(RecyclerView list, String name) {
        Screens.layout(list.getRootView());
        return ((TextView) Screens.row(list, name).findViewById(R.id.value_tv)).getText().toString();
    }

    @Test
    public void convertsAnAmountWithTheRates() {
        MainActivity main = Screens.main(4).get();
        Screens.click(main.findViewById(R.id.second_ll), main.getString(R.string.currency_exchange_rate));
        ExchangeRateActivity rates = Screens.next(main, ExchangeRateActivity.class);
        Screens.titleAction(rates, 0).performClick();
        CurrencyConverterActivity converter = Screens.next(rates, CurrencyConverterActivity.class);
        RecyclerView list = converter.findViewById(R.id.currency_lv);
        assertEquals("¥ 710.00", value(list, "Chinese Yuan"));
        Screens.row(list, "Chinese Yuan").findViewById(R.id.item_ll).performClick();
        CalculatorActivity calc = Screens.next(converter, CalculatorActivity.class);
        calc.findViewById(R.id.bt_clear).performClick();
        calc.findViewById(R.id.bt_07).performClick();
        calc.findViewById(R.id.bt_01).performClick();
        calc.findViewById(R.id.bt_ok).performClick();
        Screens.returnResult(converter, calc);
        assertEquals("¥ 71.00", value(list, "Chinese Yuan"));
        assertEquals("$ 10.00", value(list, "US Dollar"));
        assertEquals("€ 9.20", value(list, "Euro"));
    }
}
