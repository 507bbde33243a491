/*
 * Runs a console game loop over a SphereSpyderModel that has one card slot holder, after the
 * Controller has initialised and filled it. Standard input is read line by line. Single letters
 * print the board (p), list available goes (h), call lastGoReturn (b) or exit (e). Any other line
 * is parsed as a slot number on the first sphere and is applied with move only if tryMove accepts
 * it. The print helpers walk every sphere by the model's row and column counts.
 */
package com.privivio.spherespyder;

import com.privivio.spherespyder.controller.Controller;
import com.privivio.spherespyder.controller.StartpointProviderHolder;
import com.privivio.spherespyder.model.AvailableGo;
import com.privivio.spherespyder.model.Card;
import com.privivio.spherespyder.model.CardSlot;
import com.privivio.spherespyder.model.CardSlotHolder;
import com.privivio.spherespyder.model.Cards;
import com.privivio.spherespyder.model.Sphere;
import com.privivio.spherespyder.model.SphereSpyderModel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Test {
        public static void main( String[] args ) {
            // Set only by the outer catch. Each exit from the loop is a return, so the log call
            // below runs only after setup or reading has thrown.
            Exception ex = null;
            try {
                SphereSpyderModel ssm = new SphereSpyderModel();
                ssm.setCardSlotHolderCount( 1 );
                Controller controller = new Controller( ssm, new StartpointProviderHolder() );
                // fillModel runs after initModel on the same model that the loop later reads and
                // prints.
                controller.initModel( 1, 6, 9, 1, 1, 2 );
                controller.fillModel();
                BufferedReader br = new BufferedReader( new InputStreamReader( System.in ) );
                while ( true ) {
                    String s = br.readLine();
                    // end of input
                    if ( s == null ) {
                        return;
                    }
                    try {
                        // Lowercasing lets "E", "P", "H" and "B" work the same as their lowercase
                        // forms.
                        s = s.toLowerCase();
                        if ( s.equals( "e" ) ) {
                            return;
                        }
                        if ( s.equals( "p" ) ) {
                            printModelGame( ssm );
                            continue;
                        }
                        if ( s.equals( "h" ) ) {
                            printHelp( ssm );
                            continue;
                        }
                        if ( s.equals( "b" ) ) {
                            controller.lastGoReturn();
                            printModelGame( ssm );
                            continue;
                        }
                        // Non-numeric text such as "x" throws NumberFormatException here and is
                        // reported as "Error command". Input "12" asks for slot 12 of the first
                        // sphere.
                        Integer i = Integer.valueOf( s );
                        // Only sphere 0 and holder 0 are used, whatever the model holds.
                        Sphere sphere = ssm.getGameSpheres()[0];
                        CardSlot cs = sphere.getCardSlot( i.intValue() );
                        CardSlotHolder csh = ssm.getHolders().get( 0 );
                        // The move is applied and the board reprinted only when tryMove returns
                        // true.
                        if ( controller.tryMove( cs, csh ) ) {
                            controller.move( cs, csh );
                            printModelGame( ssm );
                        }
                        else {
                            System.out.println( "Incorrect move" );
                        }
                    }
                    catch ( NumberFormatException ex1 ) {
                        System.out.println( "Error command" );
                    }
                    catch ( Exception ex1 ) {
                        System.out.println( "Error unknown" );
                    }
                }
            }
            catch ( Exception ex1 ) {
                ex = ex1;
            }

            Logger.getLogger( Test.class.getName() ).log( Level.SEVERE, null, ex );
        }
            
        /**
         * Prints each sphere row by row, showing each slot's card value joined to its free power,
         * or "s" where getCardSlot returns null. Cells are tab-separated, with a blank line
         * between spheres.
         */
        private static void printModel(SphereSpyderModel ssm) {
            Card card;
            CardSlot cs;
            Sphere[] spheres = ssm.getGameSpheres();
            for ( int s = 0; s < spheres.length; s++ ) {
                Sphere sphere = spheres[s];
                for ( int r = 0; r < ssm.getRows(); r++ ) {
                    for ( int c = 0; c < ssm.getColumns(); c++ ) {
                        cs = sphere.getCardSlot( r, c );
                        if ( cs != null ) {
                            card = cs.getCard();
                            int freepower = cs.getFreePower();
                            System.out.print( Cards.cardsMapValues.get( card.getCardNumber() ) + "" + freepower );
                            System.out.print( "\t" );
                        }
                        else {
                            System.out.print( "s" );
                            System.out.print( "\t" );
                        }
                    }
                    System.out.println();
                }
                System.out.println();
            }
        }

    /**
     * Prints the same grid as the helper above, but each cell shows the card value, a dash and the
     * slot point's offset. It then prints the top card of every holder on one line.
     */
    private static void printModelGame( SphereSpyderModel ssm ) {
        Card card;
        CardSlot cs;
        Sphere[] spheres = ssm.getGameSpheres();
        for ( int s = 0; s < spheres.length; s++ ) {
            Sphere sphere = spheres[s];
            for ( int r = 0; r < ssm.getRows(); r++ ) {
                for ( int c = 0; c < ssm.getColumns(); c++ ) {
                    cs = sphere.getCardSlot( r, c );
                    if ( cs != null ) {
                        card = cs.getCard();
                        int freepower = cs.getFreePower();
                        System.out.print( Cards.cardsMapValues.get( card.getCardNumber() ) + "-" + cs.getPoint().getOffset() );
                        System.out.print( "\t" );
                    }
                    else {
                        System.out.print( "s" );
                        System.out.print( "\t" );
                    }
                }
                System.out.println();
            }
            System.out.println();
        }
        ArrayList<CardSlotHolder> alchl = ssm.getHolders();
        System.out.print( "Holders: " );
        for ( CardSlotHolder cardSlotHolder : alchl ) {
            cs = cardSlotHolder.getPeek();
            // Holders whose getPeek returns null print nothing, so empty holders leave no gap.
            if ( cs != null ) {
                card = cs.getCard();
                System.out.print( "" + Cards.cardsMapValues.get( card.getCardNumber() ) );
            }
        }
        System.out.println();
    }

    private static void printHelp( SphereSpyderModel ssm ) {
        // Prints the count first, then the point offset of each available go's slot. The offsets
        // follow HashMap key-set order, which need not match numeric key order.
        System.out.println( String.format( "Available: %1s go", ssm.getAvailableGoCount() ) );
        HashMap<Integer, AvailableGo> avg = ssm.getAvailableGo();
        for ( Integer i : avg.keySet() ) {
            AvailableGo ag = avg.get( i );
            System.out.print( ag.getCs().getPoint().getOffset() + "\t" );
        }
        System.out.println();
    }
}
