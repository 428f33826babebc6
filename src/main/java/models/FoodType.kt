/*
 * Categories of food, listed in the order Meat, Bakery, Vegetables.
 */
package models

enum class FoodType {
    Meat, Bakery, Vegetables
}
