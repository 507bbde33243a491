/*
 * Builds static lookups over every Card constant when the class loads. cardsMap is keyed by a
 * packed color-and-value hash, and cardsByValueMap lists each suit's cards in Card declaration
 * order.
 */
package com.lanlelin.cardgames.engine.view;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public abstract class Cards {
    public static LinkedHashMap<Integer, Card> cardsMap = new LinkedHashMap<Integer, Card>();
    public static LinkedHashMap<Color, ArrayList<Card>> cardsByValueMap = new LinkedHashMap<Color, ArrayList<Card>>();

    static {
        cardsByValueMap.put(Color.CLUB, new ArrayList<Card>());
        cardsByValueMap.put(Color.DIAMOND, new ArrayList<Card>());
        cardsByValueMap.put(Color.HEART, new ArrayList<Card>());
        cardsByValueMap.put(Color.SPADE, new ArrayList<Card>());
        for (Card c : Card.values()) {
            int hash = getHash(c.mColor, c.mValue);
            cardsMap.put(hash, c);
            cardsByValueMap.get(c.mColor).add(c);
        }
    }

    public static int getHash(Card c) {
        return getHash(c.mColor, c.mValue);
    }

    /**
     * color and value are ordinals; numbers out of range throw ArrayIndexOutOfBoundsException.
     */
    public static int getHash(int color, int value) {
        Color c = Color.values()[color];
        Value v = Value.values()[value];
        return getHash(c, v);
    }

    public static int getHash(Color mColor, Value mValue) {
        int hash = mColor.getValue();
        int offset = mValue.getValue();
        // Puts the color value in the low 8 bits and the card value above them, so color value 2
        // with card value 5 gives 2 + 1280 = 1282. Keys can collide if a color value exceeds 255.
        return hash + (offset << 8);
    }

    public static ArrayList<Card> getCards(int color) {
        return cardsByValueMap.get(Color.values()[color]);
    }

    public static ArrayList<Card> getCards(Color mColor) {
        return cardsByValueMap.get(mColor);
    }
}
