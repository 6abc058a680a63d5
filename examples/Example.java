import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import bralanix.runtime.Lists;
import bralanix.runtime.Maps;
import bralanix.runtime.Strings;
import bralanix.runtime.Temporals;

/** A few words of the library, called the way a compiled program calls them. */
public class Example {
    public static void main(String[] args) {
        // "e" and a combining acute come in as one character, é.
        String cafe = Strings.admit("cafe\u0301");
        System.out.println(cafe + " has " + Strings.length(cafe) + " characters");

        System.out.println(Lists.sort(List.of(3L, 1L, 2L)));

        Map<String, Long> prices = Maps.insert("tea", 3L, Maps.singleton(cafe, 4L));
        System.out.println("price of " + cafe + ": " + Maps.get(prices, "caf\u00e9"));

        System.out.println(Temporals.addMonths(LocalDate.of(2024, 1, 31), 1));
    }
}
