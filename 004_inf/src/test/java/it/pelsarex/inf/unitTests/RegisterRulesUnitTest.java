package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.bl.UserManager;
import it.pelsarex.inf.model.ModelFactory;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The password, email and SSN rules of register, which the registerUnitTest rows for them never
 * reach (they carry a 13-digit phone and stop at the phone check).
 */
class RegisterRulesUnitTest {

    @ParameterizedTest
    @CsvSource(value = {"12; doe@example.com; ''; Password must be at least 3 characters long",
                        "123A; a@b; ''; Please insert a valid email address",
                        "123A; doe@example.com; 111111AA1AA1AAA1; Please insert a valid SSN"}, delimiter = ';')
    void registerRejects(String password, String email, String ssn, String message) {
        ModelFactory.getModel().initialize();
        Assertions.assertNull(UserManager.register("anna", password, "Anna", "Bozen", "0123456789", email, ssn));
        Assertions.assertEquals(message, UserManager.getMessage());
    }
}
