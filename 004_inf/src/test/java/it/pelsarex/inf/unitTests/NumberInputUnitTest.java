package it.pelsarex.inf.unitTests;

import it.pelsarex.inf.bl.AuctionManager;
import it.pelsarex.inf.model.ModelFactory;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A number typed beyond int range is refused with the manager's message, not a NumberFormatException.
 */
class NumberInputUnitTest {

    @Test
    void numberBeyondIntRangeIsRefused() {
        ModelFactory.getModel().initialize();
        Assertions.assertNull(AuctionManager.selectAuction("99999999999"));
        Assertions.assertEquals("Please enter a valid auction ID", AuctionManager.getMessage());
    }
}
